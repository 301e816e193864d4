/*
 * Shows a titled single-choice list taken from the launching intent's extras, with the current
 * value checked, and returns the tapped value as the activity result. Back, the title-bar left tag
 * and a row tap all end in sendValue, which writes into the launching intent itself and returns
 * it.
 */
package me.obroria.wumiapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChoiceActivity extends HideKeyActivity {
    private String mTitle;
    private String[] mValue = new String[]{};
    private String mChoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice);
        mTitle = getIntent().getStringExtra("Title");
        // Lists must be present and hold no nulls, because InitViewList reads its length and calls
        // equals on each element.
        mValue = getIntent().getStringArrayExtra("Lists");
        mChoice = getIntent().getStringExtra("Choice");
        InitViewTitle();
        InitViewList();
    }

    @Override
    public void onBackPressed() {
        sendValue("");
    }

    //初始化标题栏
    public void InitViewTitle() {
        RelativeLayout inTitle = findViewById(R.id.include);
        TextView center = inTitle.findViewById(R.id.center_tag);
        center.setText(mTitle);
        inTitle.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendValue("");
            }
        });
    }

    public void InitViewList() {
        ListView listView = findViewById(R.id.listViewChoice);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ChoiceActivity.this, android.R.layout.simple_list_item_checked, mValue);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        for (int i = 0; i < mValue.length; i++) {
            // Each row is checked or cleared by exact string match, so a null or absent Choice
            // leaves every row unchecked.
            listView.setItemChecked(i, mValue[i].equals(mChoice));
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                sendValue(mValue[position]);
            }
        });
    }

    public void sendValue(String Value) {
        Intent intent = getIntent();
        // An empty Value means dismissal, so no Key or Value is added, but the returned intent
        // still carries the original Title, Lists and Choice extras. Tapping an empty list entry
        // is handled the same way.
        if (!Value.isEmpty()) {
            intent.putExtra("Key", mTitle);
            intent.putExtra("Value", Value);
        }
        // The result code is RESULT_CANCELED on both paths, so only the presence of Value
        // distinguishes a pick from a dismissal.
        setResult(Activity.RESULT_CANCELED, intent);
        this.finish();
    }
}
