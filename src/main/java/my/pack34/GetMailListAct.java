/*
 * Shows the user's incoming or outgoing letters as a sortable table and lets the user open, mark
 * and delete them. On create, the screen either loads the list in the background (ExecuteTask,
 * then MailList(true), which fetches it and puts unread letters first) or redraws from the array
 * it already holds. tableDraw builds one row per array element, and each row id is that element's
 * index. Taps lead through MailMessage and GetTask to MailMsgAct, and the Delete menu item runs
 * DeleteTask on the marked letters. The background tasks and the UI thread share the MailList
 * array, the starMas marks, position, errFlag and DelStatus.
 */
package my.pack34;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.Vega.MailInfo;
import my.Vega.Verr;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.data.util.RequestDelay;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;
import ua.jalnedex.nokk.cb.presentation.view.custom.sortabletable.SortableTableLayout;

public class GetMailListAct extends Resources 
{

    // Тип писем, которые отображать на экране (входящие/исходящие)
    public enum TypeLetters {INCOMING, OUTGOING}
    /**
     * Intent key whose Serializable value onCreate reads back as a TypeLetters.
     */
    public final static String EXTRA_TYPE_LETTERS = "type letters";

    /**
     * Preference key under which the table's sort column and order are saved in onPause and loaded
     * in tableDraw.
     */
    private static final String KEY_SORTING_PREFERENCES = "receivedLettersTableSortingSettings";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // The back key clears the held list so the next opening loads it again, then still passes
        // the key to super so normal back handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK) 
        {
            back();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void back()
    {
      // With MailList null, the next onCreate takes the loading branch instead of redrawing.
      MailList = null;
    }

    @Override
    protected void attachBaseContext(Context newBase) 
    {
        // Wraps the base context in the stored locale so every resource string on this screen
        // resolves in the chosen language.
        LocaleManager localeManager = LocaleManager.getInstance();
        super.attachBaseContext(localeManager.setLocale(
                newBase, localeManager.getCurrentLocale(newBase)));
    }
    
	private Intent intent;
	private SortableTableLayout lettersTableLayout;
    // Тип писем, которые отображать на экране (входящие/исходящие)
    private static TypeLetters typeLetters;

    /**
     * Limits manual refresh; see the refresh menu case.
     */
    private RequestDelay requestDelay;
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_letters_list_table);
        // Включаем стрелку "Назад" в Toolbar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
		// Получение типа писем из Intent
        Intent intent = getIntent();
        TypeLetters letterType = (TypeLetters) intent.getSerializableExtra(EXTRA_TYPE_LETTERS);
        // typeLetters is static, so an intent without the extra keeps the previous screen's type;
        // the restarts built in alertDialog and in the refresh case send no extra and rely on
        // this.
        if (letterType != null) typeLetters = letterType;
        // Установка заголовка окна
        if (typeLetters == TypeLetters.INCOMING) setTitle(R.string.received);
        else if (typeLetters == TypeLetters.OUTGOING) setTitle(R.string.sent);
        // 30000 ms must pass between refreshes before the refresh item restarts the screen.
        requestDelay = new RequestDelay(30000); // интервал 30 сек.
		// No held list means a background load; otherwise perehod decides between loading again
		// and redrawing.
		if(MailList==null) new ExecuteTask().execute(new String[] {});
		else
		{
		// Coming back from the message screen, from this screen or from help redraws the held list
		// without a request; any other perehod value loads again, and both branches below start
		// the same task.
		if(perehod!="MailMsgAct" && perehod!="GetMailListAct" && !perehod.equals("Help")) 
    	{
			if(perehod=="DeleteMail") new ExecuteTask().execute(new String[] {});
			else new ExecuteTask().execute(new String[] {});
        }
    	else
    	{
    		tableDraw();
    	}
     }
	}

	/**
	 * One mark flag per letter, indexed like MailList. It is static, so marks survive a new
	 * instance as long as the list length stays the same.
	 */
	protected static boolean[] starMas = null;
  
    /**
     * Loads the list when fromServer is true and sorts it; with false it only checks the held
     * array. Sets errFlag to 2 for a null or empty list and to 1 when anything is thrown, and
     * ExecuteTask reports these codes.
     */
    private void MailList(boolean fromServer)
    {
       command = 55;
	   try
	   { 
	   if(fromServer)
	   {
       SR.TypeOfPackage=105;
       // Both dates are the current time; the last argument is 2 for incoming and 0 for outgoing.
       MailList = RQ.R_MailListXCli(Id, new Date(), new Date(), typeLetters == TypeLetters.INCOMING ? 2 : 0);
	   }
	   if(MailList==null)
	   {
		   errFlag = 2;//No messages
		   return;
	   }
	   if(MailList.length==0)
	   {
		   errFlag = 2;//No messages
		   return;
	   }
       // Only a freshly loaded list is sorted, so an unsorted held array is left as it is.
       if (fromServer) QSort(0, MailList.length-1);
	   }
    catch (Exception e) 
     {wLog.Write("GetMailListAct MailList() Exception e="+e.toString());
	  errFlag = 1;//не вдалося
     return;
     }
   catch (Error e) 
   {
	errFlag = 1;//не вдалося
	return;  
   }	
    }
////////////////////////
    private int SortFn(MailInfo A, MailInfo B)
    {
     if(A.NotRead == B.NotRead) return 0;
	 if(A.NotRead) return -1; else return +1;	
    }

    private void QSort(int f, int l)
    {
    // Hoare partition around the middle element; >>> halves the sum without going negative if f +
    // l overflows.
    MailInfo X = MailList[(f + l) >>> 1];
    int i = f; 
    int j = l;
    do 
    {
      while (SortFn(MailList[i], X) < 0) i++;
      while (SortFn(MailList[j], X) > 0) j--;
      // Elements equal to the pivot are swapped too, which stops both scans inside the range.
      if (i <= j) {
                    MailInfo T = MailList[i]; 
					MailList[i] = MailList[j]; 
					MailList[j] = T;  
                    i++; 
					j--; 
	              }
    } 
    while (i <= j);
    // Recurses into each side that still holds more than one element.
    if (f < j) QSort(f, j);
    if (i < l) QSort(i, l);
    }
///////////////////////////////

	private void tableDraw()
	{
        findViewById(R.id.root_view).setVisibility(View.VISIBLE);

        // The marks are reallocated only when the list length changed, so a redraw with the same
        // count keeps the user's marks.
        if (starMas == null || starMas.length != MailList.length) {
            starMas = new boolean[MailList.length];
        }

        lettersTableLayout = (SortableTableLayout) findViewById(R.id.letters_table_layout);

        // Добавление хедера в таблицу
        View header_row = getLayoutInflater().inflate(R.layout.item_header_letters, lettersTableLayout, false);
        // The header is added before the rows, and the preselection below treats child 1 as the
        // first letter row.
        lettersTableLayout.addHeaderRow(header_row);

        for(int i=0;i<MailList.length;i++)
        {
            // Получение строки
            TableRow table_row = (TableRow) getLayoutInflater().inflate(R.layout.item_row_letter, lettersTableLayout, false);
            // Установка Id строки
            table_row.setId(i);
            // Инициализация ячеек
            TextView select_text_view = (TextView) table_row.getChildAt(0);
            TextView status_text_view = (TextView) table_row.getChildAt(1);
            TextView about_text_view = (TextView) table_row.getChildAt(2);
            TextView date_text_view = (TextView) table_row.getChildAt(3);
            // Установка значения в ячейки
            select_text_view.setText(starMas[i] ? "*" : "");
            // The status column says no while the letter is unread.
            status_text_view.setText(getString(MailList[i].NotRead ? R.string.no : R.string.yes));
            about_text_view.setText(MailList[i].Rem);

            StringBuilder date = new StringBuilder((MailList[i].Time).toString());
            // A comma goes before the first space of the time text. The text must contain a space,
            // because indexOf would return -1 and insert would throw.
            date.insert(date.toString().indexOf(" "), ",");
            date_text_view.setText(date.toString());

            // Добавление строки в таблицу
            lettersTableLayout.addRow(table_row);

            // Добавление слушателя на строку
            // Нажатие на строку в таблице. Переход на окно с выбранным письмом
            table_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Кликнули на строку, запоминаем его позицию
                    position = v.getId();

                    // The first tap only highlights a row, and a second tap on the highlighted row
                    // opens it.
                    if (lettersTableLayout.isRowEqualWithLastSelectedRow(v)) { // выполняем действие

                        // MailMessage returns true when it already showed a dialog, so the content
                        // is fetched directly only on false.
                        if (!MailMessage()) {
                            new GetTask().execute(new String[]{}); // таск для получения содержимого
                        }
                    } else { // помечаем нажатую ячейку
                        lettersTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, v);
                        lettersTableLayout.setLastSelectedTableRow(v);
                    }
                }
            });

            // Добавление слушателя долгого нажатия
            final int finalI = i;
            table_row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Проверка, является ли текущая строка помеченной
                    if (!lettersTableLayout.isRowEqualWithLastSelectedRow(v)) {    // помечаем нажатую ячейку
                        lettersTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, v);
                        lettersTableLayout.setLastSelectedTableRow(v);
                        position = v.getId();
                    }

                    // Выбор строки по долгому нажатию
                    lettersTableLayout.selectRow(v, finalI);
                    pometka();

                    return true;
                }
            });
        }

        // Отгрузка сохраненных настроек сортировки и ее применение
        lettersTableLayout.loadTableSortingSetting(this, KEY_SORTING_PREFERENCES, 3, SortableTableLayout.SortOrder.DESC);

        // Первоначальное выделение ячейки
        if (lettersTableLayout.getChildCount() > 1) {
            lettersTableLayout.setBackgroundColorTableRow(Color.WHITE, Color.BLACK, lettersTableLayout.getChildAt(1));
            lettersTableLayout.setLastSelectedTableRow(lettersTableLayout.getChildAt(1));
            position = lettersTableLayout.getChildAt(1).getId();
        }

	}

    @Override
    protected void onPause() {
        super.onPause();

        // Сохранение настройки сортировки таблицы
        if (lettersTableLayout != null) {
            // The null check covers a pause before tableDraw ever ran, for example while the first
            // load is still running.
            lettersTableLayout.saveTableSortingSetting(this, KEY_SORTING_PREFERENCES);
        }
    }

    /**
     * Index of the highlighted letter in MailList and starMas, taken from the row id; GetTask
     * reads it on its background thread.
     */
    private int position = 0;
    private void pometka()
    {
	// Toggles the mark of the highlighted letter.
	if(starMas[position]==true) starMas[position]=false;
    else starMas[position]=true;	
	}
	  
	  private void pomAll()
	  {
		 for(int i=0;i<starMas.length;i++)
			starMas[i] = true;
	  }
	  
	  private void pomNoAll()
	  {
		for(int i=0;i<starMas.length;i++) 
		   starMas[i] = false;
	  }
///////////////////   
	  
	  
	private final int PROGRESS_DLG_ID = 10;
    /**
     * Written by background work and read in onPostExecute on the UI thread to choose the message
     * shown.
     */
    private int errFlag = 0;
    // 0 - все ок
    // 1 - не вдалося 
    // 2 - No messages
    // 3 - Uncertain error ??
    // 4,  No free memory
    @Override // крутилка
    protected Dialog onCreateDialog(int id) 
    {
			// Every dialog id gets the same progress dialog; only PROGRESS_DLG_ID is requested in
			// this class.
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.сommunicating_wait));
			progress.setMax(10);
            return progress;
     }

    private void alertDialog(String message, final boolean leave)
    {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
            // leave true leaves the screen. leave false restarts this activity, which reloads the
            // list after a deletion.
            if (leave) GetMailListAct.this.onBackPressed();
            else
            {
            Intent intent = new Intent();
    		intent.setClass(GetMailListAct.this, GetMailListAct.class);
    		startActivity(intent);
			finish();
            }
			}
		}).show();
    }

	//************************
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Adds the items that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.get_mail_menu, menu);
        return super.onCreateOptionsMenu(menu);
	}
	//*************************

	private ProgressDialog progress = null;
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        // Нажатие кнопки "Назад" в Toolbar
        if (item.getItemId() == android.R.id.home) {
            // Clears the held list before leaving, as the back key does.
            back();
            onBackPressed();
            return true;
        }
        // Пронумерованые пункты меню в зависимости от их id
		switch(item.getItemId())
		{
            case R.id.help:
                Intent intent = new Intent(GetMailListAct.this, NewHelpActivity.class);
                // The help screen gets an incoming or outgoing key and the matching title; the
                // incoming pair is the default.
                String keyHelpDevices = "INCOMING_LETTERS";
                String transitionFrom = "";
                if (typeLetters == TypeLetters.INCOMING) transitionFrom = getString(R.string.received);
                else if (typeLetters == TypeLetters.OUTGOING) {
                    keyHelpDevices = "OUTGOING_LETTERS";
                    transitionFrom = getString(R.string.sent);
                }
                intent.putExtra("key help",keyHelpDevices);
                intent.putExtra("transition from", transitionFrom);
                startActivity(intent);
                return true;
            case R.id.delete:
                // isSelectedLetters shows its own notice when nothing is marked.
                if(!isSelectedLetters()) return true; // если ничего не выбрано
                // Yes sits on the negative button and starts the deletion, while No on the
                // positive button only closes the dialog.
                new AlertDialog.Builder(GetMailListAct.this).setMessage(R.string.delete_starred_messages).setNegativeButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        new DeleteTask().execute(new String[] {});
                    }
                }).setPositiveButton(R.string.no, null)
                        .show();
                return true;
            case R.id.refresh:
             if(requestDelay.isDelayEnded())
			  {
				// An empty perehod with a held list makes the new instance load again rather than
				// redraw.
				perehod ="";
	    		this.intent = new Intent();
	    		this.intent.setClass(GetMailListAct.this, GetMailListAct.class);
	    		startActivity(this.intent);
	    		finish();
			  }
				else // крутим часиками 500 mc
	        	{
                    // Before the interval has passed, a refresh only shows a spinner for
                    // REQUEST_EXECUTION_DELAY and sends no request.
                    final ProgressDialog progressDialog = new ProgressDialog(GetMailListAct.this);
                    progressDialog.setMessage(getString(R.string.сommunicating_wait));
                    progressDialog.show();
                    new Handler().postDelayed(new Runnable()  {
                        public void run()
                        {
                            progressDialog.dismiss();
                        }
                    }, RequestDelay.REQUEST_EXECUTION_DELAY);
	        	}
             return true;
            case R.id.mark_all:
                pomAll();
                // Updates both the mark array and the table's marked look, so they stay in step.
                lettersTableLayout.selectAllRow();
                return true;
            case R.id.not_mark_all:
                pomNoAll();
                lettersTableLayout.unselectAllRow();
                return true;
            case R.id.main_menu:
                // Drops the held list and returns to ConnectAct in a cleared task, so this screen
                // loads again when it is next opened.
                MailList = null;
                Intent i = new Intent();
                i.setClass(getBaseContext(), ConnectAct.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;
		}
		return false;
	}

/**
 * Set by DeleteTask on its background thread and read in onPostExecute.
 */
private boolean DelStatus = true;
///////////
private boolean DeleteChangedMail()
{
 try
  {
   // This local variable, not the field, holds the result that is returned.
   boolean DelStatus = DeleteMailFile(); // функция для удаления серверных документов  	
   if(DelStatus)
   {
   // For each marked index i, builds a new array that leaves out the element currently at i.
   for(int i=0;i<starMas.length;i++)
   {
    if(starMas[i])
    {
   List<MailInfo> arrayList = new ArrayList<MailInfo>();   
   for(int j=0;j<MailList.length;j++)
   {
    if(i!=j) arrayList.add(MailList[j]);
   }
   MailList = new MailInfo[arrayList.size()];
   for(int k=0;k<MailList.length;k++)
   {
	MailList[k] = arrayList.get(k);  
   }	
   }}
      }
   // Loads the list from the server again, which replaces the array built above and resets the
   // order.
   MailList(true);
   return DelStatus;
   }
        catch (Exception e) 
        {
         wLog.Write("GetMailListAct DeleteChangedMail() Exception e="+e.toString());
    	 return false;
      	}
        catch (Error er) 
        {
    	 return false;	
        }
}
////////////////
private void GetMailMessage(int pos)
{
      MailInfo MailRq = null;
	  // Keeps the original first Id byte so the finally block can restore it after the request.
	  byte Direct = 0;
      errFlag = 0;
      try 
      {
      MailRq = MailList[pos]; Direct = MailRq .Id[0];
      // Sets the first Id byte to 0 for incoming or 1 for outgoing just for this request.
      if(typeLetters == TypeLetters.INCOMING) MailRq .Id[0] = 0;
      else 
      if(typeLetters == TypeLetters.OUTGOING) MailRq .Id[0] = 1;
      MailFile = RQ.R_GetMail(Id, MailRq);
      }
		catch(Verr V)
		{
      // Only the low 12 bits of the error code are logged.
      int E = V.V_Err & 0x0FFF;
      wLog.Write("GetMailListAct GetMailMessage() E="+E);
      System.out.println("GetMailMessage E "+E);
      errFlag = 3;
      }
		catch(Exception e)
		{
        wLog.Write("GetMailListAct GetMailMessage() e="+e.toString());
		System.out.println("GetMailMessage e"+e.toString());
        // Codes 3 and 4 make GetTask show an alert instead of opening the message.
        errFlag = 3;
		}
        catch(Error er)
        {
        wLog.Write("GetMailListAct GetMailMessage() er="+er.toString());
        errFlag = 4;
    	}
      finally
	  {
	  // Restores the byte whether or not the request failed, so the held list keeps its original
	  // ids.
	  MailRq.Id[0] = Direct;	
	  }
}
////////
private boolean MailMessage()
{
	// Only letters with an attachment are checked here. Returns true when a dialog was shown (a
	// cancel notice or a question) and false to let the caller fetch at once.
	int pos = position;
    command = 24;
    if(MailList[pos].ExAtt)
    {
    try	
    {
	String mess = getString(R.string.the_message_contains_an_attached_file_size);
	int sizeFile = MailList[pos].Len;
	String f = "";
    String typeSize = "";
    // Attachments over 100000 bytes are refused with an alert, and the message is not fetched.
    if(sizeFile>100000)
    {
    showAlert(1000,getString(R.string.saving_is_canceled_attachment_is_too_big),true,2,false,this);
    return true;	
    }
    else
    {
	if(sizeFile>=1048576)
    {
    sizeFile = sizeFile/(1024*1024);	
	typeSize = getString(R.string.mb);
	// Appends the tenths of a megabyte from the remainder, in the same way as the kilobyte case
	// below.
	char tenths = String.valueOf((MailList[pos].Len-(sizeFile*1024*1024))*10/(1024*1024)).charAt(0);
	if(tenths!='0') f = String.valueOf(sizeFile)+"."+String.valueOf(tenths);
    }
	else
	if(sizeFile>=1024)
	{
	// The size is shown with one extra digit, the tenths of a kilobyte in the byte remainder. For
	// example, Len 5000 gives 5000/1024 = 4, remainder 904, and the label "4.8".
	sizeFile = sizeFile/(1024);	
	typeSize = getString(R.string.kb);
    char tenths = String.valueOf((MailList[pos].Len-(sizeFile*1024))*10/1024).charAt(0);
    if(tenths!='0') f = String.valueOf(sizeFile)+"."+String.valueOf(tenths);
	}	
	else typeSize = getString(R.string.byte1);
    }
    // A size with zero tenths, or one counted in bytes, is shown as a plain integer.
    if("".equals(f)) f = String.valueOf(sizeFile);
    mess = mess+" "+f+" ";
    mess = mess+ (typeSize+".");
    // Only a size of a kilobyte or more asks first, by the number left after scaling. For example,
    // Len 25000 gives 24 kb and asks first, Len 15000 gives 14 kb and opens directly, and Len 500
    // gives 500 bytes and opens directly.
    if(MailList[pos].Len>=1024 && sizeFile>20)
    {
    showQuestion(mess+"\n"+getString(R.string.continue1)+"?",true);
    return true;
    }
    return false;
    } 
	catch (Exception e) 
    {
    wLog.Write("GetMailListAct MailMessage() Exception e="+e.toString());
    // An exception still returns false, so the caller goes on to fetch the message.
    showAlert(999,"",false,2,false,this);
    return false;
    }
		catch (Error er) 
		{
		showAlert(100,"",false,2,false,this);
		return false;
		}	
    }
    else return false;
}
//////////////////
private void showQuestion(String messText, boolean backPress)
{
	// Yes sits on the negative button and starts GetTask; No does nothing.
	new AlertDialog.Builder(this).setMessage(messText).setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() 
	{
		@Override
		public void onClick(DialogInterface arg0, int arg1)
		{
		 new GetTask().execute(new String[] {});	
		 }
	})
	.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() 
	    {
		@Override
		public void onClick(DialogInterface arg0, int arg1) 
		{
	    }})
	.show();	
}

/**
 * Loads the list off the UI thread. publishProgress makes the UI thread show the progress dialog,
 * and after a 500 ms pause the request runs. onPostExecute then closes the dialog and either
 * reports errFlag or draws the table.
 */
class ExecuteTask extends AsyncTask<String, Void, Bitmap> 
{
    @Override
    protected Bitmap doInBackground(String... params)
    {
    publishProgress();
    UT.Sleeping(500L);
    MailList(true);
	return null;
    }

    @Override
    protected void onProgressUpdate(Void... values)
    {
	super.onProgressUpdate(values);
    showDialog(PROGRESS_DLG_ID);
             }

    @Override
    protected void onPostExecute(final Bitmap success)
    {
	super.onPostExecute(success);
    dismissDialog(PROGRESS_DLG_ID);
        if(errFlag!=0)
        {
      switch(errFlag)
      {	
      case 1://не вдалося
      {	
       alertDialog(getString(R.string.there_is_no_connection_with_the_bank_please_register_again_in_2_minutes),true);
	   break;	
      }
      case 2:
      {
       alertDialog(getString(R.string.no_messages),true);
       break;
      }
      case 3:
      {
       // The highlighted position is appended to the uncertain error text.
       alertDialog(getString(R.string.uncertain_error)+position,true);
	   break;	
      }
      case 4:
      {
      alertDialog(getString(R.string.no_free_memory)+"\n"+getString(R.string.free_up_resources_and_try_again),true);
	   break;	
      }
      }
    } else tableDraw();
   }
}

/**
 * Fetches the highlighted letter's content in the background, then opens MailMsgAct or shows an
 * alert chosen by errFlag.
 */
class GetTask extends AsyncTask<String, Void, Bitmap> 
{
    @Override
    protected Bitmap doInBackground(String... params)
    {
    publishProgress();
    GetMailMessage(position);
	return null;
    }

    @Override 
    protected void onProgressUpdate(Void... values)
    {
	super.onProgressUpdate(values);
    showDialog(PROGRESS_DLG_ID);
             }

    @Override
    protected void onPostExecute(final Bitmap success)
    {
	super.onPostExecute(success);
    dismissDialog(PROGRESS_DLG_ID);
        if(errFlag!=0)
        { 		
       switch(errFlag)
       {
	   case 3: 
	   {
        Resources.showAlert(999,"",false,2,false,GetMailListAct.this);
	    break;		
	   }
	   case 4: 
	   {
        Resources.showAlert(100,"",false,2,false,GetMailListAct.this);
	    break;		
	   }
	   }
	 } 
     else 
     {
      // After an unread incoming letter is opened, the row whose id equals position shows yes and
      // the held entry is marked read, without a new list request.
      if(typeLetters == TypeLetters.INCOMING && MailList[position].NotRead == true)
      {
      for(int i=0;i<lettersTableLayout.getTableRows().size();i++)
      {
       if(lettersTableLayout.getTableRows().get(i).getId()==position)
       {
    	((android.widget.TextView)lettersTableLayout.getTableRows().get(i).findViewById(R.id.letter_status_text_view)).setText(R.string.yes);
    	MailList[position].NotRead = false;
    	break;
       }
      }
      }
      intent = new Intent();
      intent.setClass(GetMailListAct.this, MailMsgAct.class);
      startActivity(intent); 
     }
  }
}

/**
 * Deletes the marked letters in the background. On success, the alert restarts this screen with
 * perehod set to DeleteMail so the list loads again; otherwise an alert is shown.
 */
class DeleteTask extends AsyncTask<String, Void, Bitmap> 
{
    @Override
    protected Bitmap doInBackground(String... params)
    {
    publishProgress();
    DelStatus = DeleteChangedMail();
	return null;
    }

    @Override 
    protected void onProgressUpdate(Void... values)
    {
	super.onProgressUpdate(values);
    showDialog(PROGRESS_DLG_ID);
             }

    @Override
    protected void onPostExecute(final Bitmap success)
    {
	super.onPostExecute(success);
    dismissDialog(PROGRESS_DLG_ID);
    if(DelStatus)
    {//operation completed successfully  
    command = 86;
    perehod="DeleteMail";  
    alertDialog(getString(R.string.operation_completed_successfully), false);
    }
    else
    {
     command = 86;
     String SecKey = "####";
      if("".equals(SecKey))
      {
       showAlert(1000,getString(R.string.this_message_can_only_be_deleted_by_a_bank_employee),true,2,false,GetMailListAct.this);
      } 
      else Resources.showAlert(141,"",true,2,false,GetMailListAct.this);
    }
   }
}

private boolean DeleteMailFile()
{
  // If the key check fails, no delete request is sent and the result is false.
  if(!CheckSecKey()) return false;
  SR.TypeOfPackage=105;    
  try 
  {
  // Sends one delete request per marked letter. A Verr stops the loop and returns false, while
  // requests already sent stay sent.
  for(int i=0;i<starMas.length;i++)
  {
   if(starMas[i]) // если отмечен, удаляем его
   {
    RQ.R_DelMail(Id, MailList[i]);
   }
  }
  }
   catch(Verr ve)
        {
         wLog.Write("GetMailListAct DeleteMailFile() Verr E= "+VegaErrorSt(ve));
         return false;
        }
   catch (Error er) 
    {
	return false;	
    }
  return true;
}
private boolean isSelectedLetters() {
    // Returns true at the first mark; otherwise tells the user nothing is selected and returns
    // false.
    for(boolean value : starMas) {
        if(value) return true;
    }
    new AlertDialog.Builder(GetMailListAct.this).setMessage(R.string.do_not_selected_any_document)
            .setPositiveButton(R.string.yes, null)
            .show();
    return false;
}
}
