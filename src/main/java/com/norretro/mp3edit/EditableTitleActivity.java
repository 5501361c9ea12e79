/*
 * Activity base class that swaps the action bar title for a custom view with a read-only title and
 * an edit box, and toggles between them with the edit and save buttons. Saving copies the edited
 * text into the title and passes it to the listener registered through
 * SetOnSaveButtonClickListener.
 */
package com.norretro.mp3edit;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditableTitleActivity extends AppCompatActivity {

    private LinearLayout EditCont, ViewCont;
    private TextView viewTitletxt;
    private EditText editTitletxt;
    private ImageButton cmdEditTitle, cmdSaveTitle;
    private OnSaveButtonClick listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getSupportActionBar();
        // Shows only the custom view, so the bar's own title is replaced by the layout's text
        // views.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.editable_title_bar_layout);
        
        View viewTitle = actionBar.getCustomView();
        
        EditCont = viewTitle.findViewById(R.id.editModeContainer);
        ViewCont = viewTitle.findViewById(R.id.viewModeContainer);
        viewTitletxt = viewTitle.findViewById(R.id.viewTitletxt);
        editTitletxt = viewTitle.findViewById(R.id.editTitletxt);
        cmdEditTitle = viewTitle.findViewById(R.id.cmdEditTitle);
        cmdSaveTitle = viewTitle.findViewById(R.id.cmdSaveTitle);

        cmdEditTitle.setOnClickListener(onEditButtonClick);
        cmdSaveTitle.setOnClickListener(onSaveButtonClick);

    }
    
    /**
     * Only one listener is held; a later call replaces it, and null turns notification off.
     */
    public void SetOnSaveButtonClickListener(OnSaveButtonClick listener){
        this.listener = listener;
    }

    View.OnClickListener onEditButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditCont.setVisibility(View.VISIBLE);
            ViewCont.setVisibility(View.GONE);
            // Prefills the edit box with the current title, so editing starts from the shown text.
            editTitletxt.setText(viewTitletxt.getText());
            editTitletxt.requestFocus();
        }
    };

    View.OnClickListener onSaveButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dismissed while the edit box still has focus, before it is hidden.
            dismissKeyboard();
            EditCont.setVisibility(View.GONE);
            ViewCont.setVisibility(View.VISIBLE);
            viewTitletxt.setText(editTitletxt.getText());
            // The box is cleared after the copy, so the next edit starts from the title again, not
            // from stale text.
            editTitletxt.setText("");
            if(listener!=null)
                listener.onClick(viewTitletxt.getText().toString());
        }
    };

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the custom title view, so calling it before onCreate has found that view
        // fails.
        viewTitletxt.setText(title);
    }
    
    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService( INPUT_METHOD_SERVICE );
        // When no view has focus, no keyboard is hidden.
        if( getCurrentFocus() !=null )
            imm.hideSoftInputFromWindow( getCurrentFocus().getApplicationWindowToken(), 0 );
    }
    
    public interface  OnSaveButtonClick{
        void onClick(String newTitle);
    }
}
