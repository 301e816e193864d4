/*
 * Edits one text value passed in through the launching intent and returns it as the activity
 * result, tagged with its title and field name. onCreate reads the extras, can restrict typing to
 * numbers, prefills the box and builds the title bar. The title bar's left tag cancels and its
 * right tag submits, and both end in sendValue.
 */
package me.obroria.wumiapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EditorActivity extends HideKeyActivity {
    private String mTitle;
    private String mField;
    private boolean mIsNum;
    private String mValue;
    private EditText mEditValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        mIsNum = getIntent().getBooleanExtra("IsNum", false);
        mTitle = getIntent().getStringExtra("Title");
        mField = getIntent().getStringExtra("Field");
        mValue = getIntent().getStringExtra("Value");
        mEditValue = findViewById(R.id.editor_value);
        // In numeric mode only digits and the decimal point are accepted, so input such as 12.5
        // passes while a minus sign or letters are filtered out.
        if (mIsNum) {
            mEditValue.setKeyListener(new NumberKeyListener() {
                @Override
                public int getInputType() {
                    return InputType.TYPE_CLASS_NUMBER;
                }

                @Override
                protected char[] getAcceptedChars() {
                    char[] numberPhone = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.'};
                    return numberPhone;
                }
            });
        }
        mEditValue.setText(mValue);
        InitViewTitle();
    }

    @Override
    public void onBackPressed() {
        sendValue("");
    }

    //初始化标题栏
    public void InitViewTitle() {
        RelativeLayout inTitle = findViewById(R.id.include);
        TextView center = inTitle.findViewById(R.id.center_tag);
        center.setText(mTitle + "修改");
        inTitle.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendValue("");
            }
        });
        TextView right = findViewById(R.id.right_tag);
        right.setText("完成");
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits the box's current text, which may be empty.
                sendValue(mEditValue.getText().toString());
            }
        });
    }

    public void sendValue(String Value) {
        Intent intent = getIntent();
        // Key, Value and Field are written on every exit. A cancel therefore sends an empty Value
        // and cannot be told apart from submitting an empty box, and the result code is
        // RESULT_CANCELED in both cases.
        intent.putExtra("Key", mTitle);
        intent.putExtra("Value", Value);
        intent.putExtra("Field", mField);
        setResult(Activity.RESULT_CANCELED, intent);
        this.finish();
    }
}
