/*
 * Shows one letter whose subject and body are read from the static MailFile.Rem and MailFile.Mess
 * fields, with both fields kept from keyboard input. The options menu can go up, go back to the
 * main connection screen in a fresh task, open help for this view, or share the letter as plain
 * text.
 */
package my.pack34;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;

public class MailMsgAct extends Resources {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the saved locale to the base context before super, so the labels set in getMsg
        // come out in that language.
        LocaleManager localeManager = LocaleManager.getInstance();
        final Context context = localeManager.setLocale(newBase,localeManager.getCurrentLocale(newBase));
        super.attachBaseContext(context);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before getMsg, because it finds its views by id.
		setContentView(R.layout.mail_msg);
		setTitle(getString(R.string.mail));
        ActionBar bar = getActionBar();

        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

		getMsg();
	}

	/**
	 * Reads MailFile once, so the fields show the values held when the screen was created.
	 */
	private void getMsg(){
		//		Отображение текста сообщения:
        EditText msgEdit = (EditText)findViewById(R.id.msg);		//	Вывод текста сообщения
        EditText titleEdit = (EditText)findViewById(R.id.title);		//	Вывод темы сообщения

        TextView msgT = (TextView)findViewById(R.id.msgT);
        TextView titleT = (TextView)findViewById(R.id.titleT);
        // Labels get a trailing colon, so the subject label reads like "Subject:".
        titleT.setText(getString(R.string.subject) + ":");
        msgT.setText(getString(R.string.message)+":");

        msgEdit.setRawInputType(InputType.TYPE_NULL);	//	Этот текст пользователь не должен иметь возможность изменить
        titleEdit.setText(MailFile.Rem);
        titleEdit.setRawInputType(InputType.TYPE_NULL);	//	Этот текст пользователь не должен иметь возможность изменить
        // An empty body shows a bracketed hint, for example "(text is missing)", instead of blank
        // text.
        if ("".equals(MailFile.Mess)) {
        	msgEdit.setHint("("+ getString(R.string.text_is_missing)+")");
        }
        else msgEdit.setText(MailFile.Mess + "\n       ");

	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_received_letter_details,menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (id == R.id.main_menu) {
            Intent intent = new Intent(this, ConnectAct.class);
            // NEW_TASK with CLEAR_TASK removes every screen in the task and leaves ConnectAct as
            // its only one, with no transition animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            return true;
        }
        else if (id == R.id.show_help) {
            Intent intent = new Intent(this, NewHelpActivity.class);
            intent.putExtra("key help", "VIEW_LETTER");
            intent.putExtra("transition from",getString(R.string.mail));
            startActivity(intent);
            return true;
        }
        else if (id == R.id.share) {
            // Shares the current subject and body as plain text, and createChooser makes the
            // system ask which app to use each time.
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, MailFile.Rem);
            share.putExtra(Intent.EXTRA_TEXT, MailFile.Mess);

            startActivity(Intent.createChooser(share, getString(R.string.share)));
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }
}
