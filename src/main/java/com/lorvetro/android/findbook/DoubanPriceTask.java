/*
 * Runs on a worker thread to fetch one book's JSON record from the Douban book API and copy its
 * fields into the BookInfo passed at construction. run hands the ISBN to catchDouban. That method
 * builds the request URL, downloads and parses the response, and writes the title, ISBN and
 * old-book price onto BookInfo. It also stores a multi-line text summary through setInfo. Each
 * section of the record is parsed in its own try block, so a missing field drops only that
 * section, and id 7 is written on both the normal and the exception path so a polling thread can
 * see the task has ended.
 */
package com.lorvetro.android.findbook;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取抓取豆瓣的相关信息的任务
 */
public class DoubanPriceTask implements Runnable , Serializable{
	
	private static final long serialVersionUID = 1L;
	private String isbn;
	/**
	 * Shared with the caller and read by other threads; this task writes title, isbn, old price,
	 * info and id into it.
	 */
	private BookInfo bookInfo;
	
	public DoubanPriceTask(String isbn,BookInfo bookInfo){
		this.isbn = isbn;
		this.bookInfo = bookInfo;
	} 

	public String getIsbn() {
		return isbn;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	public BookInfo getBookInfo() {
		return bookInfo;
	}
	public void setBookInfo(BookInfo bookInfo) {
		this.bookInfo = bookInfo;
	}

	@Override
	public void run() {
		try {
			catchDouban(isbn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void catchDouban(String contents) throws JSONException{		
		try {			
			StringBuilder urlBuilder = new StringBuilder("http://api.douban.com/book/subject/");
			// A valid ISBN is looked up under the isbn/ path; any other text is appended directly
			// after subject/.
			if(ISBN.checkISBN(contents)){
				urlBuilder.append("isbn/").append(contents);
			}else{
				urlBuilder.append(contents);
			}
			
			urlBuilder.append("?alt=json");
			String result = HtmlDownLoadUtil.downLoadContentWithAgent(urlBuilder.toString(),"utf-8");
			// A null or empty download skips all parsing, so info stays unset and only the id is
			// written below.
			if(result != null && !result.equals("")){
				JSONObject bookJson = new JSONObject(result);
				StringBuilder bookBuilder = new StringBuilder();
				// Defaults to empty so setTitle still runs when the title object is absent.
				String title = "";
				// title
				try {					
					JSONObject titleJsonObject = bookJson.getJSONObject("title");				
					title = getAttrStr(titleJsonObject);
				} catch (Exception e) {
					e.printStackTrace();
				}				
				bookInfo.setTitle(title);
				bookBuilder.append("\n书名 : ").append(title);
				// author
				bookBuilder.append("\n作者 : ");
				try {					
					// Each author name is followed by a space; a missing author array leaves the
					// label with no value.
					JSONArray authorJson = bookJson.getJSONArray("author");
					if(authorJson !=null && authorJson.length() >0){
						for(int i=0;i< authorJson.length();i++){
							bookBuilder.append(getAttrStr(authorJson.getJSONObject(i).getJSONObject("name"))).append(" ");
						}
					}
				} catch (JSONException e) {
					bookBuilder.append("");
				}
				// summary
				try {					
					bookBuilder.append("\n简介 : ");
					bookBuilder.append(getAttrStr(bookJson.getJSONObject("summary")));					
				} catch (Exception e) {
					bookBuilder.append("暂无简介！");
					e.printStackTrace();
				}
				// other
				try {					
					// Each attribute object names itself in @name and holds its value in $t; six
					// names are recognised and the rest are ignored.
					JSONArray details = bookJson.getJSONArray("db:attribute");
					if(details !=null && details.length() >0){
						JSONObject detail = null;
						String attrName = null;
						for(int i=0;i< details.length();i++){
							detail = details.getJSONObject(i);
							attrName = detail.getString("@name");
							if(attrName !=null){
								if(attrName.equals("publisher")){
									bookBuilder.append("\n出版社 : ").append(getAttrStr(detail));
									
								}else if(attrName.equals("pubdate")){
									String pubDate = getAttrStr(detail);
									bookBuilder.append("\n出版时间 : ").append(pubDate);
								}else if(attrName.equals("translator")){
									bookBuilder.append("\n译者 : ").append(getAttrStr(detail));
								}else if(attrName.equals("price")){
									bookBuilder.append("\n价格 : ").append(getAttrStr(detail));
									// Drops the last character of the price text, e.g. 29.00X
									// becomes 29.00; an empty price throws here, and the outer
									// catch then ends the whole attribute loop.
									String realPrice = getAttrStr(detail).substring(0,getAttrStr(detail).length()-1);
									bookInfo.setOldBookPrice(realPrice);
									
								}else if(attrName.equals("pages")){
									bookBuilder.append("\n页数 : ").append(getAttrStr(detail));
									
								}else if(attrName.equals("isbn13")){
									// Replaces the ISBN the caller stored with the record's
									// 13-digit form.
									bookInfo.setIsbn(getAttrStr(detail));
								}
							}
						}
					}
				} catch (Exception e) {					
					e.printStackTrace();
				}
				//rating
				try {					
					JSONObject ratingJson = bookJson.getJSONObject("gd:rating");
					if(ratingJson != null){
						bookBuilder.append("\n评分 : ").append(ratingJson.getString("@average"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				//link
				try {
					bookBuilder.append("\n相关链接：");					
					JSONArray links = bookJson.getJSONArray("link");
					if(links !=null && links.length() >0){
						for(int i=0;i< links.length();i++){
							JSONObject link = links.getJSONObject(i);
							// Links are chosen by @rel; a link without @rel makes getString throw
							// and ends the loop.
							if(link.getString("@rel").equals("self")){
								bookBuilder.append("\nXML详情 : ").append(link.getString("@href"));
							}else if(link.getString("@rel").equals("alternate")){
								bookBuilder.append("\n全部详情 : ").append(link.getString("@href"));
							}else if(link.getString("@rel").equals("image")){
								bookBuilder.append("\n图片链接 : ").append(link.getString("@href"));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Set only after every section is appended; the activity treats non-empty info as
				// a found book.
				bookInfo.setInfo(bookBuilder.toString());
			}
			// Written after the body and again in the catch, so the id reaches 7 however the
			// lookup ends.
			bookInfo.setId(7);
		} catch (Exception e) {
			bookInfo.setId(7);
			e.printStackTrace();
		}
	}

	/**
	 * 格式化JSONObject为指定的格式
	 */
	private String getAttrStr(JSONObject object) throws JSONException{
		// Returns an empty string for null; a non-null object without $t throws JSONException to
		// the caller.
		if(object ==null){
			return "";
		}else{
			return object.getString("$t");
		}
	}
}
