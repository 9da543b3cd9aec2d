/*
 * Shows the ISBN and INFO string extras from its intent in one text view and hands the back key to
 * the parent BaseGroup.
 */
package com.lorvetro.android.findbook;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

public class DoubanInfoActivity extends Activity {
	private String isbn;
	private String info;
	private TextView doubanInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.doubaninfo);
		Bundle bundle = getIntent().getExtras();// 获取传递信息
		isbn = bundle.getString("ISBN");
		info=bundle.getString("INFO");
		
		doubanInfo=(TextView)findViewById(R.id.txt_doubaninfo);
		// A missing extra appears here as the text null.
		doubanInfo.setText("ISBN:"+isbn+"\n"+info);
	}
	
	@Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Back is passed to the parent BaseGroup's onKeyDown and its result returned; other keys
        // behave as default.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            return ((BaseGroup)getParent()).onKeyDown(keyCode,event);
        }else{
        	return super.onKeyDown(keyCode, event);
        }
    }

    public BaseGroup getCurrentParent(){
        return (BaseGroup)getParent();
    }
}
