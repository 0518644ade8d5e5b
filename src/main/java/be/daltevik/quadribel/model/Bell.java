/*
 * A list row view for one stored bell record. It inflates its own layout, shows the record's bell
 * id and name, and acts on taps. setData must run before any tap, because both tap handlers use
 * the record it stores. Tapping the row opens a dialog that renames the record and saves it.
 * Tapping the delete button deletes the record and hides the row.
 */
package be.daltevik.quadribel.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.daltevik.quadribel.R;

public class Bell extends RelativeLayout implements View.OnClickListener {

    private LayoutInflater inflater;
    private Context context;

    private TextView bellIdText;
    private TextView bellNameText;
    private ImageButton bellDelete;

    /**
     * Assigned only in setData and null until then, so setData is a precondition for onClick.
     */
    private be.daltevik.quadribel.sugar.Bell sugarBell;

    public Bell(Context context) {
        super(context);
        inflate(context);
    }

    public Bell(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public Bell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    /**
     * All three constructors end here. Passing true as the attach flag makes the inflated layout
     * children of this view, which is why the findViewById lookups on it succeed.
     */
    private void inflate(Context context) {
        this.context = context;

        inflater = LayoutInflater.from(context);
        View bell = inflater.inflate(R.layout.bell_layout, this, true);
        bellIdText = (TextView)bell.findViewById(R.id.bell_id);
        bellNameText = (TextView)bell.findViewById(R.id.bell_name);
        bellDelete = (ImageButton)bell.findViewById(R.id.bell_delete);
        // The row and its delete button share this listener, and onClick tells them apart by view
        // id.
        setOnClickListener(this);
        bellDelete.setOnClickListener(this);
    }

    public void setData(be.daltevik.quadribel.sugar.Bell sugarBell) {
        this.sugarBell = sugarBell;
        bellIdText.setText(sugarBell.bell);
        bellNameText.setText(sugarBell.name);
    }

    /**
     * The text field is prefilled with the name currently shown. OK copies the entered text into
     * both the label and the record, then saves the record. Cancel changes neither.
     */
    private void updateBell() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.bell_name_title));
        final EditText input = new EditText(context);
        input.setText(bellNameText.getText().toString());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bellNameText.setText(input.getText().toString());
                sugarBell.name = input.getText().toString();
                sugarBell.save();
            }
        });
        builder.setNegativeButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Deletes the stored record, then drops the child views and sets GONE so the row takes no
     * space. The view itself stays in its parent.
     */
    private void deleteBell() {
        sugarBell.delete();
        removeAllViews();
        setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        // Any id other than bell_delete, including a tap on the row itself, opens the rename
        // dialog.
        switch (v.getId()) {
            case R.id.bell_delete:
                deleteBell();
                break;
            default:
                updateBell();
        }
    }
}
