/*
 * Validates ISBN check digits and extracts an ISBN from a web page. checkISBN is pure arithmetic
 * on the string. getISBN downloads the page with a fresh HttpClient, parses it with Jsoup and
 * reads the text after "ISBN:" inside div#info.
 */
package com.lorvetro.android.findbook;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/** 
 * @Description：获取图书ISBN号
 */
public final class ISBN {
    /** 
     * @Description：检测ISBN号是否是合法的 
     */
    public static boolean checkISBN(String isbn) throws Exception{
        // Starts false, and every rejection path returns or breaks with it unchanged, so lengths
        // other than 10 or 13 are invalid.
        boolean correct=false;
        int sum=0; 
        char[] chars=isbn.toCharArray();
        switch(isbn.length())
        { 
            case 10/*ISBN-10*/: 
                for (int i=0;i<9;i++)
                {
                    if(chars[i]>='0'&&chars[i]<='9')
                    {
                        int k=chars[i]-'0';
                        // ISBN-10 weights run from 10 down to 2 for the first nine digits; for
                        // "0306406152" they sum to 130.
                        sum+= (10-i)*k;
                    }
                    else
                    {
                        return correct;
                    }
                }
                if(chars[9]>='0'&&chars[9]<='9')
                {
                    // The check digit has weight 1, and X or x counts as 10; in the example 130 +
                    // 2 = 132.
                    sum+=chars[9]-'0';
                }
                else if(chars[9]=='X'||chars[9]=='x')
                    sum+=10;
                else
                    break;
                // 132 % 11 == 0, so "0306406152" is valid.
                if((sum%11)==0)
                    correct=true;
                break; 
              case 13/*ISBN-13*/:
                  // Thirteen-character strings must also start with the 978 or 979 prefix.
                  if(!isbn.startsWith("978")&&!isbn.startsWith("979"))
                      break;
                  else
                  {
                      int even=0;
                      int odd=0;
                      for (int i=0;i<12;i++)
                      {
                          // A non-digit character gives k outside 0..9 and rejects the string.
                          int k=chars[i]-'0';
                          if(k<0||k>9)
                          {
                              return correct;
                          }
                          else if((i&1)==0)
                                 odd+=k;
                              else 
                                 even+=k;
                      }
                      // Even indices have weight 1 and odd indices have weight 3; for
                      // "9780306406157" this gives 27 + 3*22 = 93, and 93 + 7 = 100 passes the
                      // mod-10 test.
                      sum=odd+3*even;
                      if(chars[12]>='0'&&chars[12]<='9')
                           if((sum+chars[12]-'0')%10==0)
                               correct=true;
                  }
                  break;
                  default:
                  break;
               }  
        return correct;
    }
    /** 
     * @Description：读取页面中div#info里的ISBN号
     */
    public static String getISBN(String url) throws Exception {
        // Stays empty when the status is not 200, div#info is missing, or no "ISBN:" label is
        // found.
        String isbn="";
        HttpGet httpGetRequest = null;
        HttpEntity entity = null;
        try {
            /* A string to build the contents of the downloaded page */
            StringBuilder contentString = new StringBuilder();
            /** You will need an HttpClient to send a HTTP request to a server */
            HttpClient client = new DefaultHttpClient();
            /** Set up a get connection with the given page */
            httpGetRequest = new HttpGet(url);

            /**
             * Execute the request, and retrieve the results from the remote
             * server in a HttpResponse object.
             */
            HttpResponse response = client.execute(httpGetRequest);

            /**
             * Let us retrieve the downloaded page now. We will retrieve the
             * page content from the HttpEntity object.
             */
            entity = response.getEntity();

            int response_code = response.getStatusLine().getStatusCode();
            if (response_code == 200) {
                // No charset is given, so the body is decoded with the platform default.
                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
                String line;
                /** Read Line by Line from the downloaded page */
                while ((line = br.readLine()) != null) {
                    /** Build a String from the downloaded page */
                    contentString.append(line).append("\n");
                }
                String content = contentString.toString();
                br.close();
                /** Use Jsoup to parse the html response of the webpage */
                Document doc = Jsoup.parse(content);
                Elements divElement = doc.select("div#info");
                if (divElement != null && divElement.size() > 0) {
                    String text = divElement.text();
                    // With matches() the greedy ".*" backtracks to the last "ISBN:", and the lazy
                    // group must still run to the end of the text, so group 1 is everything after
                    // the last label.
                    String patternStr = ".*ISBN:(.*?)";
                    Pattern pattern = Pattern.compile(patternStr);
                    Matcher matcher = pattern.matcher(text);
                    if (matcher.matches()) {
                        isbn = matcher.group(1).trim();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a network error, is rethrown unchecked, so callers never see
            // the declared checked exception from here.
            throw new RuntimeException("获取图书列表出错:" + e);
        } finally {
            try {
                if (entity != null) {
                    // Drains the entity so the connection is released, or aborts the request if no
                    // response entity was obtained.
                    entity.consumeContent();
                } else if (httpGetRequest != null) {
                    httpGetRequest.abort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isbn;
    }
}
