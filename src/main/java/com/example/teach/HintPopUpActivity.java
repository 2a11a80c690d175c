/*
 * Shows the text passed under the "hintPopUp" extra in a single TextView.
 */
package com.example.teach;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class HintPopUpActivity extends Activity {
	private TextView tvHintPopUp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hint_pop_up);
		tvHintPopUp = (TextView)findViewById(R.id.tv_hint_pop_up);
		String hintContent = getIntent().getStringExtra("hintPopUp");
		tvHintPopUp.setText(hintContent);
	}

}
