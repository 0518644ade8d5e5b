/*
 * Builds a scrolling column with one Bell row view for each stored sugar Bell record whose list
 * column matches the intent's "list" extra.
 */
package be.daltevik.quadribel.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import be.daltevik.quadribel.model.Bell;

import com.orm.SugarContext;

/**
 * Lists the stored bells of the list named by the "list" extra, "black" or "white", one row each.
 */
public class BellListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sugar ORM has to be set up before the query below.
        SugarContext.init(this);
        LinearLayout bells = new LinearLayout(this);
        bells.setOrientation(LinearLayout.VERTICAL);
        // Two classes named Bell meet here: the record from the sugar package fills a view from
        // the model package.
        for (be.daltevik.quadribel.sugar.Bell sugarBell : be.daltevik.quadribel.sugar.Bell.find(
                be.daltevik.quadribel.sugar.Bell.class, "list = ?", getIntent().getStringExtra("list"))) {
            Bell bell = new Bell(this);
            bell.setData(sugarBell);
            bells.addView(bell);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(bells);
        setContentView(scrollView);
    }
}
