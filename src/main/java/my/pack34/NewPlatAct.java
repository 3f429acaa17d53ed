/*
 * Drives the payment-document form. It shows the current account's own details read-only and lets
 * the user fill in the correspondent details, sum and purpose, starting from scratch, from a saved
 * template, or from a waiting, sent or deleted document picked by index. onCreate turns the static
 * perehod and the intent bundle into static index fields, then NewPlat lays out the form, calls
 * InitTfNepr to bind the editable fields and their watchers, loads the chosen source into tfNepr
 * and snapshots the editable texts for areChangedFields. Saving runs savePayment, then
 * ExecuteTask, saveNewDoc, savePlat and CheckDocFieldsBeforeSend, then savePl and SendPay on a
 * background thread; each failure is left as a numeric errFlag that onPostExecute turns into a
 * dialog. The radio buttons and sum watchers keep an NDS phrase in the purpose text in step with
 * the sum, and two AsyncTasks create or overwrite a template by name.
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import my.Vega.AccExt;
import my.Vega.ChkKey;
import my.Vega.DocumentV;
import my.Vega.IBANtools;
import my.Vega.Verr;
import my.Vega.VtDt;
import my.Vega.VtTm;
import my.Vega._VDate;
import my.lantefen.CategoryItem;
import my.lantefen.TemplateItem;

import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.presentation.view.activity.NewHelpActivity;
import ua.jalnedex.nokk.cb.presentation.view.activity.TemplatesListActivity;
import ua.jalnedex.nokk.cb.presentation.view.custom.CustomToast;

public class NewPlatAct extends Resources implements CompoundButton.OnCheckedChangeListener {

   /**
    * Intent extra key read by onCreate when perehod is "TemplListAct"; its int value indexes
    * UI.TL.TemplItemUser and defaults to 0 when the extra is absent.
    */
   public final static String EXTRA_TEMPLATE_POSITION = "extra template position";

   /**
    * True while a new document is being made, either from PlatAct or as a copy of an existing one
    * ("new on old"); it selects the menu, the title and whether the stored sum is loaded. Like the
    * other static fields it outlives this activity instance.
    */
   protected static boolean newOn = false;
   /**
    * When true, InitTfNepr disables the correspondent and sum fields and NewPlat disables the
    * document number and the three NDS radio buttons.
    */
   protected static boolean onlyView = false;
   /**
    * Index into WaitingDocs of the document being shown or edited; at most one of the three
    * document indexes and templateId is set by onCreate per visit.
    */
   protected static Integer neprDocId = null;
   /**
    * Index into SendDocs, set from the "sendPlat" bundle.
    */
   private static Integer sendDocId = null;
   /**
    * Index into DelDocs, set from the "delPlat" bundle.
    */
   private static Integer delDocId = null;
   /**
    * Index into UI.TL.TemplItemUser when the form was opened from the template list; success and
    * the templates menu item both use it to decide whether to return with onBackPressed.
    */
   private static Integer templateId = null;
   /**
    * Holds the perehod value that was current when help was opened, so onCreate can put it back
    * when perehod arrives as "Help".
    */
   private static String help = "";
   /**
    * Set by onCreate on return from help; it skips the block that would reset or reload the static
    * indexes, so the form rebuilds the same document.
    */
   private boolean helpBool = false;

   /**
    * Set in SendPay right after signing and before the send request; ExecuteTask clears the form
    * on success only when it is non-null.
    */
   DocumentV lastSignedDoc;

   /**
    * Id passed to showDialog and dismissDialog by both AsyncTasks; onCreateDialog ignores the id
    * and builds the same progress dialog for any value.
    */
   private final int PROGRESS_DLG_ID = 10;
   private boolean fieldsInitialised = false;
   /**
    * Bank name last resolved for SavMFO; FillOutDOC copies it into the correspondent's bank, so it
    * must be refreshed whenever the MFO field changes.
    */
   private String StrBankName = "";

   private ScrollView scrollView;

   /**
    * Slots: 0 document number, 1 client account, 2 client MFO, 3 bank name, 4 client organisation,
    * 5 client EGRPOU, 6 correspondent account, 7 correspondent MFO, 8 correspondent bank, 9
    * correspondent company, 10 correspondent EGRPOU, 11 sum in grn, 12 kopecks, 13 purpose.
    * NewPlat fills 0 to 5 and InitTfNepr fills 6 to 13.
    */
   private EditText[] tfNepr = new EditText[14];
   private Button sendPlat;

   private EditText acct;
   private EditText mfo;
   private EditText bank;
   private CheckBox dataT;
   private EditText egr;

   private EditText org;
   private EditText nazPlat;
   private DatePicker dfNepr;
   private TextView title;
   private RadioGroup radioGr;
   private ProgressDialog progress = null;
   private Intent intent;
   /**
    * 0 means success. Validation and sending set codes 1 to 11, and ExecuteTask.onPostExecute maps
    * each code to a message and often to a field to focus.
    */
   private int errFlag = 0;
   /**
    * Message shown for errFlag 10: either the restriction text from saveNewDoc or VegaErrorSt of
    * the caught Verr from SendPay.
    */
   private String vegaError = "";
   /**
    * First empty field found by CheckFillOut; ExecuteTask scrolls to it and focuses it for errFlag
    * 4.
    */
   private EditText emptyField;
   /**
    * MFO whose bank name is held in StrBankName. CheckDocFieldsBeforeSend skips the lookup while
    * the MFO field still equals it, and resets it to 0 after a failed lookup so that the next save
    * retries.
    */
   private int SavMFO = 0;
   private Bundle bun = null;

   // вызывается при нажатии на кнопку «Назад»
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // The back key goes through back(), so the static indexes are cleared and the unsaved-data
      // prompt applies; returning true consumes the event.
      if(keyCode == KeyEvent.KEYCODE_BACK) {
         back();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   /**
    * The four static indexes are cleared first, whatever branch follows, so the next instance of
    * this activity does not reload the same source by mistake.
    */
   public void back() {
      templateId = null;
      neprDocId = null;
      sendDocId = null;
      delDocId = null;
      // Documents opened from the three lists go back without a prompt, since their form is a view
      // of stored data.
      if(perehod == "GetDelPlatAct") {
         onBackPressed();
      } else if(perehod == "GetSendPlatAct") {
         onBackPressed();
      } else if(perehod == "GetNotPlatAct") {
         onBackPressed();
      } else if(areChangedFields()) {
         new AlertDialog.Builder(this)
         .setMessage(R.string.the_entered_data_will_be_lost)
         .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
               // perehod is emptied before going back to the template list, so an instance created
               // later does not read it as a template start.
               if(perehod.equals("TemplListAct")) {
                  perehod = "";
                  onBackPressed();
               } else {
                  // Any other start leads to PlatAct explicitly, and this activity is finished so
                  // it is not left under it.
                  intent = new Intent();
                  intent.setClass(NewPlatAct.this, PlatAct.class);
                  startActivity(intent);
                  finish();
               }
            }
         })
         .setPositiveButton(R.string.no, null)
         .show();
      } else if(perehod.equals("TemplListAct")) {
         perehod = "";
         onBackPressed();
      } else {
         intent = new Intent();
         intent.setClass(NewPlatAct.this, PlatAct.class);
         startActivity(intent);
         finish();
      }
   }

   /**
    * Compares the eight editable fields with savedTextFromField, slot 0 with tfNepr[0], then 1 to
    * 7 with tfNepr 6, 7, 9, 10, 11, 12 and 13. The bank field 8 and the read-only client fields
    * are left out. Returns false while the snapshot is null, as when NewPlat stopped early for
    * lack of rights or threw before the snapshot.
    */
   private boolean areChangedFields() {
      return (savedTextFromField != null && (!savedTextFromField[0].equals(tfNepr[0].getText().toString())
            || !savedTextFromField[1].equals(tfNepr[6].getText().toString())
            || !savedTextFromField[2].equals(tfNepr[7].getText().toString())
            || !savedTextFromField[3].equals(tfNepr[9].getText().toString())
            || !savedTextFromField[4].equals(tfNepr[10].getText().toString())
            || !savedTextFromField[5].equals(tfNepr[11].getText().toString())
            || !savedTextFromField[6].equals(tfNepr[12].getText().toString())
            || !savedTextFromField[7].equals(tfNepr[13].getText().toString())));
   }
   private String[] savedTextFromField;

   /**
    * Wraps the base context in the locale chosen by LocaleManager before the activity is attached,
    * so resources and getString calls here use that language.
    */
   @Override
   protected void attachBaseContext(Context context) {
      LocaleManager localeManager = LocaleManager.getInstance();
      super.attachBaseContext(localeManager.setLocale(context, localeManager.getCurrentLocale(context)));
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ActionBar actionBar = getActionBar();
      if(actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      // возврат из справки
      if(perehod == "Help") {
         perehod = help;
         helpBool = true;
      }
      // Skipped on return from help so the static indexes and flags keep the values they had
      // before help was opened.
      if(!helpBool) {
         // A plain new payment: every source index is cleared and editing is allowed.
         if(perehod == "PlatAct") {
            templateId = null;
            neprDocId = null;
            sendDocId = null;
            delDocId = null;
            onlyView = false;
            newOn = true;
         } else if(perehod == "TemplListAct") {
            templateId = getIntent().getIntExtra(EXTRA_TEMPLATE_POSITION, 0);
            onlyView = false;
         } else if(perehod == "GetNotPlatAct") {
            // For a waiting document the bundle holds no view flag; onlyView is derived instead.
            // Example: newOn false and Status() 2 gives a read-only view, while newOn true gives
            // an editable copy whatever the status.
            bun = getIntent().getExtras().getBundle("b");
            if(bun != null) {
               neprDocId = bun.getInt("notPlatDocId");
               newOn = bun.getBoolean("NewOn");
               onlyView = (!newOn && WaitingDocs[neprDocId].Status() == 2) ? true : false;
            }
         } else if(perehod == "GetSendPlatAct") {
            // Sent and deleted documents carry OnlyView explicitly in their bundles, under the
            // keys "sendPlat" and "delPlat".
            bun = getIntent().getExtras().getBundle("sendPlat");
            if(bun != null) {
               sendDocId = bun.getInt("sendDocId");
               newOn = bun.getBoolean("NewOn");
               onlyView = bun.getBoolean("OnlyView");
            }
         } else if(perehod == "GetDelPlatAct") {
            bun = getIntent().getExtras().getBundle("delPlat");
            if(bun != null) {
               delDocId = bun.getInt("delDocId");
               newOn = bun.getBoolean("NewOn");
               onlyView = bun.getBoolean("OnlyView");
            }
         }
      }
      // NewPlat is called from this one place, always with true.
      NewPlat(true);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      // The new-payment menu is used whenever newOn is set, even for a copy opened from a list;
      // only views of stored documents get the list-specific menus.
      int menuResId = R.menu.new_payment_menu;

      if(!newOn) {
         if(perehod.equals("GetSendPlatAct")) {
            menuResId = R.menu.view_send_payment_menu;
         } else if(perehod.equals("GetNotPlatAct") || perehod.equals("GetDelPlatAct")) {
            menuResId = R.menu.view_not_made_payment_menu;
         }
      }
      getMenuInflater().inflate(menuResId, menu);

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // The save item is shown only for an existing waiting document whose Status() is not 2 when
      // the account's Right string has no '-' at index 1. NewPlat calls invalidateOptionsMenu in
      // that case so this runs again after the form is loaded.
      if(neprDocId != null
            && WaitingDocs[neprDocId].Status() != 2
            && UI.A[cfg.getNumCurrentAcc()].Right.charAt(1) != '-') {
         menu.findItem(R.id.save_payment).setVisible(true);
         return true;
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch(item.getItemId()) {
      case R.id.main_menu:
         // Views of stored documents leave at once; otherwise changed fields need confirmation
         // first.
         if(perehod.equals("GetSendPlatAct") || perehod.equals("GetNotPlatAct")
               || perehod.equals("GetDelPlatAct")) {
            goToMainMenu();
         } else if(areChangedFields()) {
            new AlertDialog.Builder(this)
            .setMessage(R.string.the_entered_data_will_be_lost)
            .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  goToMainMenu();
               }
            })
            .setPositiveButton(R.string.no, null)
            .show();
         } else {
            goToMainMenu();
         }
         break;
      case R.id.show_help:
         // The current perehod is kept in help so onCreate can restore it when this activity is
         // created again with perehod "Help".
         help = perehod;
         Intent intent = new Intent(NewPlatAct.this, NewHelpActivity.class);
         String key = "";
         String title = "";
         // The help key follows the same state that NewPlat used for the title. Example: a waiting
         // document with newOn false and Status() 2 gets "VIEW_UNPAID_PAYMENT", the same case in
         // which NewPlat sets the look_inside title.
         if("GetNotPlatAct".equals(perehod)) {
            // платеж еще не оплачен
            if(newOn) {
               key = "NEW_PAYMENT_BASED_ON";
               title = getString(R.string.new_payment_based_on);
            } else if(WaitingDocs[neprDocId].Status() == 2) {
               key = "VIEW_UNPAID_PAYMENT";
               title = getString(R.string.look_inside);
            } else {
               key = "EDITING_UNPAID_PAYMENTS";
               title = getString(R.string.view_edit);
            }
         } else if("GetSendPlatAct".equals(perehod)) {
            // платеж уже оплачен
            if(newOn) {
               key = "NEW_PAYMENT_BASED_ON";
               title = getString(R.string.new_payment_based_on);
            } else {
               key = "VIEW_MADE_PAYMENT";
               title = getString(R.string.made_view);
            }
         } else if("GetDelPlatAct".equals(perehod)) {
            // платеж удален
            if(newOn) {
               key = "NEW_PAYMENT_BASED_ON";
               title = getString(R.string.new_payment_based_on);
            } else {
               key = "VIEW_DELETED_PAYMENT";
               title = getString(R.string.deleted_view);
            }
         } else {
            key = "NEW_PAYMENT";
            title = getString(R.string.new_payment);
         }
         intent.putExtra("key help", key);
         intent.putExtra("transition from", title);
         startActivity(intent);
         break;
      // Leaving for the templates list discards edits, so changed fields are confirmed first.
      case R.id.templates:
         if(areChangedFields()) {
            new AlertDialog.Builder(this)
            .setMessage(R.string.the_entered_data_will_be_lost)
            .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

               @Override
               public void onClick(DialogInterface dialog, int which) {

                  showTemplatesActivity();

               }
            })
            .setPositiveButton(R.string.no, null)
            .show();
         } else {
            showTemplatesActivity();
         }
         break;
      case R.id.new_on_old:
         // Restarts this activity with newOn true on the same stored document at index position,
         // packing bun1 under the outer key that onCreate reads for the current perehod.
         intent = new Intent();
         intent.setClass(this, NewPlatAct.class);
         Bundle bun1 = new Bundle();
         Bundle bun2 = new Bundle();
         // For a waiting document no OnlyView is stored, because onCreate derives it and with
         // NewOn true it comes out false.
         bun1.putBoolean("NewOn", true);
         if(perehod.equals("GetSendPlatAct")) {
            perehod = "GetSendPlatAct";
            bun1.putInt("sendDocId", position);
            bun1.putBoolean("OnlyView", false);
            bun2.putBundle("sendPlat", bun1);
         } else if(perehod.equals("GetNotPlatAct")) {
            perehod = "GetNotPlatAct";
            bun1.putInt("notPlatDocId", position);
            bun2.putBundle("b", bun1);
         } else if(perehod.equals("GetDelPlatAct")) {
            perehod = "GetDelPlatAct";
            bun1.putInt("delDocId", position);
            bun1.putBoolean("OnlyView", false);
            bun2.putBundle("delPlat", bun1);
         }
         intent.putExtras(bun2);
         startActivity(intent);
         // The viewing instance is finished so Back from the copy does not return to it.
         finish();
         break;
      case R.id.send_payment:
         // Builds a plain-text summary of the form and offers it through the system share chooser;
         // nothing is saved.
         String TitleMess = "";
         if(perehod.equals("GetSendPlatAct"))
            TitleMess = getString(R.string.payment_made);
         else if(perehod.equals("GetNotPlatAct"))
            TitleMess = getString(R.string.payment_not_made);
         else if(perehod.equals("GetDelPlatAct"))
            TitleMess = getString(R.string.deleted_payment);
         VtTm[] tms = null;
         short DebitCrid = 0;
         // The first non-null index, checked in the order sent, waiting, deleted, gives the time
         // stamps and DK; with none set, DK stays 0 and the date stays empty.
         if(sendDocId != null) {
            tms = SendDocs[sendDocId].TimeDoc;
            DebitCrid = SendDocs[sendDocId].DK;
         } else if(neprDocId != null) {
            tms = WaitingDocs[neprDocId].TimeDoc;
            DebitCrid = WaitingDocs[neprDocId].DK;
         } else if(delDocId != null) {
            tms = DelDocs[delDocId].TimeDoc;
            DebitCrid = DelDocs[delDocId].DK;
         }
         String loadingDate_S = "";
         // Only the text before the first space of the first time stamp is used as the date.
         if(tms != null && tms.length > 0) {
            String tmsS = tms[0].toString();
            loadingDate_S = tmsS.substring(0, tmsS.indexOf(" "));
         }

         String MessageText = ""
         + getString(R.string.date) + ": " + loadingDate_S + "\n"
         + getString(R.string.document_number) + ": " + tfNepr[0].getText().toString() + "\n"
         + getString(R.string.document_type) + ": "
         + ((DebitCrid == 0) ? getString(R.string.debit_document) : getString(R.string.credit_document)) + "\n"
         + getString(R.string.account_of_the_correspondent) + ": " + tfNepr[6].getText().toString() + "\n"
         + getString(R.string.mfo_correspondent) + ": " + tfNepr[7].getText().toString() + "\n"
         + getString(R.string.correspondent_bank) + ": " + tfNepr[8].getText().toString() + "\n"
         + getString(R.string.correspondents_company) + ": " + tfNepr[9].getText().toString() + "\n"
         + getString(R.string.egrpou_correspondent) + ": " + tfNepr[10].getText().toString() + "\n"
         + getString(R.string.sum) + ": " + tfNepr[11].getText().toString() + " " + getString(R.string.grn) + ". " + tfNepr[12].getText().toString() + " " + getString(R.string.cop) + ".\n"
         + getString(R.string.purpose_of_payment) + ": "
         + tfNepr[13].getText().toString();

         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_SUBJECT, TitleMess);
         shareIntent.putExtra(Intent.EXTRA_TEXT, MessageText);
         startActivity(Intent.createChooser(shareIntent, getString(R.string.send_payments)));
         break;
      case R.id.save_to_templates:
         // A template needs account, MFO, company, EGRPOU and purpose, fields 6, 7, 9, 10 and 13;
         // unlike CheckFillOut, the sum may be empty.
         if(hasEmptyFields()) {
            new AlertDialog.Builder(this)
            .setMessage(R.string.not_all_fields_are_filled_in)
            .setPositiveButton(R.string.ok, null)
            .show();
            return true;
         }
         View alertDialogView = getLayoutInflater().inflate(R.layout.alert_dialog_template_name, null);
         final EditText templateNameEditText = (EditText) alertDialogView.findViewById(R.id.template_name_edit_text);
         // When the form came from a template its name is offered, so saving under the same name
         // leads to the overwrite question in CreatePaymentTemplateTask.
         if(templateId != null) {
            templateNameEditText.setText(UI.TL.TemplItemUser.get(templateId).getName());
         }

         new AlertDialog.Builder(this)
         .setView(alertDialogView)
         .setNegativeButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               TemplateItem templateItem = new TemplateItem();
               templateItem.setParentId(0);
               templateItem.setUserId(new String(Id));
               templateItem.setName(templateNameEditText.getText().toString().trim());
               // An account starting with "UA" is stored as the IBAN and also as the account that
               // IBANtools.GetAcc takes from it; any other text is stored as the account only.
               if(tfNepr[6].getText().toString().trim().startsWith("UA")) {
                  templateItem.setRcpIban(tfNepr[6].getText().toString().trim());
                  templateItem.setRcpAccount(IBANtools.GetAcc(tfNepr[6].getText().toString().trim()));
               } else {
                  templateItem.setRcpAccount(tfNepr[6].getText().toString().trim());
               }
               templateItem.setMFO(tfNepr[7].getText().toString().trim());
               templateItem.setRcpName(tfNepr[9].getText().toString().trim());
               templateItem.setRcpOKPO(tfNepr[10].getText().toString().trim());
               templateItem.setPaymentDetails(tfNepr[13].getText().toString().trim());
               // The trimmed name is passed separately and is the one compared with existing
               // template names in doInBackground.
               new CreatePaymentTemplateTask(templateItem).execute(templateNameEditText.getText().toString().trim());
            }
         })
         .setPositiveButton(R.string.cancellation, null)
         .show();

         break;
      case R.id.clear_document:
         new AlertDialog.Builder(this)
         .setMessage(String.format("%s ?", getString(R.string.clear_document)))
         .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

               // The document number and the bank field 8 are not set here. Clearing field 6 drops
               // it below 29 characters, so the account watcher clears the MFO, and the MFO
               // watcher then clears the bank field.
               tfNepr[6].setText("");
               tfNepr[7].setText("");
               tfNepr[9].setText("");
               tfNepr[10].setText("");
               tfNepr[11].setText("");
               tfNepr[12].setText("");
               tfNepr[13].setText("");
            }
         })
         .setPositiveButton(R.string.no, null)
         .show();
         break;
      case R.id.deletion_request:
         new AlertDialog.Builder(this)
         .setMessage(R.string.function_in_development)
         .setPositiveButton(R.string.ok, null)
         .show();
         break;
      case R.id.save_payment:
         // Same path as the sendPlat button.
         savePayment();
         break;
      case android.R.id.home:
         back();
         break;
      default:
         return(super.onOptionsItemSelected(item));
      }

      return(true);
   }

   // проверяет на заполнение текстовых полей
   private boolean hasEmptyFields() {
      return tfNepr[6].getText().length() == 0
            || tfNepr[7].getText().length() == 0
            || tfNepr[9].getText().length() == 0
            || tfNepr[10].getText().length() == 0
            || tfNepr[13].getText().length() == 0;
   }

   private void showTemplatesActivity() {
      // A non-null templateId means the template list is already under this activity, so it is
      // reached with onBackPressed instead of a second copy being started.
      if(templateId != null) {
         templateId = null;
         perehod = "";
         onBackPressed();
      } else {
         startActivity(new Intent(NewPlatAct.this, TemplatesListActivity.class));
      }
   }

   private void goToMainMenu() {
      // FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK removes every activity of the task before
      // ConnectAct starts, so the indexes are cleared as no screen of this flow remains.
      templateId = neprDocId = sendDocId = delDocId = null;
      Intent intent = new Intent();
      intent.setClass(this, ConnectAct.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
      finish();
   }

   private void NewPlat(boolean flag) {
      // With '-' at index 0 of the account's Right string no form is built; the dialog cannot be
      // cancelled and its Ok button calls back().
      if(UI.A[cfg.getNumCurrentAcc()].Right.charAt(0) == '-') {
         alertDialog(getString(R.string.there_are_no_rights_to_create_modify_documents), true);
         return;
      } else {

         setContentView(R.layout.new_plat);
         scrollView = (ScrollView) findViewById(R.id.scroll_view);
         sendPlat = (Button) findViewById(R.id.sendPlat);
         sendPlat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               savePayment();
            }
         });
         // Hidden first; shown later for new documents and for waiting documents that can be
         // edited.
         sendPlat.setVisibility(View.GONE);

         int acc = cfg.getNumCurrentAcc();

         try {
            // InitTfNepr sets fieldsInitialised. A later call with flag set skips re-initialising the fields
            // once and resets fieldsInitialised.
            if(flag) {
               if(!fieldsInitialised) InitTfNepr();
               else fieldsInitialised = false;
               title = (TextView) findViewById(R.id.title);
               title.setVisibility(View.GONE);
               setTitle(R.string.new_payment);

               TextView clientacct_t = (TextView) findViewById(R.id.clientacct_t);
               clientacct_t.setText(R.string.customer_account);

               EditText clientacct = (EditText) findViewById(R.id.clientacct);
               // Shows the account's IBAN when it is not blank, else the plain account number.
               // TYPE_NULL stops the keyboard from typing into these client fields, while their
               // text still feeds validation and FillOutDOC.
               clientacct.setText(UI.A[acc].Iban.trim().isEmpty() ? UI.A[acc].Acc.Acc : UI.A[acc].Iban.trim());
               clientacct.setRawInputType(InputType.TYPE_NULL);
               tfNepr[1] = clientacct;

               TextView egpclient_t = (TextView) findViewById(R.id.egpclient_t);
               egpclient_t.setText(R.string.customer_egrpou);

               EditText egpclient = (EditText) findViewById(R.id.egpclient);
               egpclient.setText(UI.A[acc].Okpo);
               egpclient.setRawInputType(InputType.TYPE_NULL);
               tfNepr[5] = egpclient;

               TextView docnum_t = (TextView) findViewById(R.id.docnum_t);
               docnum_t.setText(R.string.document_number);
               EditText docnum = (EditText) findViewById(R.id.docnum);
               docnum.setText(UI.A[acc].Ndoc);
               if(onlyView) {
                  docnum.setEnabled(false);
               }
               tfNepr[0] = docnum;

               // The two branches differ only in the MFO source: the account's Sub when it has
               // exactly six characters, otherwise UI.Mfo.
               if(UI.A[acc].Acc.Sub.length() == 6) {
                  TextView clientMfo_t = (TextView) findViewById(R.id.clientMfo_t);
                  clientMfo_t.setText(getString(R.string.customer_mfo));

                  EditText clientMfo = (EditText) findViewById(R.id.clientMfo);
                  clientMfo.setText(UI.A[acc].Acc.Sub);
                  clientMfo.setRawInputType(InputType.TYPE_NULL);
                  tfNepr[2] = clientMfo;

                  tfNepr[3] = (EditText) findViewById(R.id.bank_name);
                  tfNepr[3].setText(UI.BankName);
               } else {
                  TextView clientMfo_t = (TextView) findViewById(R.id.clientMfo_t);
                  clientMfo_t.setText(getString(R.string.customer_mfo));

                  EditText clientMfo = (EditText) findViewById(R.id.clientMfo);
                  clientMfo.setText(UI.Mfo);
                  clientMfo.setRawInputType(InputType.TYPE_NULL);
                  tfNepr[2] = clientMfo;

                  tfNepr[3] = (EditText) findViewById(R.id.bank_name);
                  tfNepr[3].setText(UI.BankName);
               }
               TextView clientOrg_t = (TextView) findViewById(R.id.clientOrg_t);
               clientOrg_t.setText(getString(R.string.customer_enterprise));

               EditText clientOrg = (EditText) findViewById(R.id.clientOrg);
               clientOrg.setText(UI.A[acc].CliName);
               clientOrg.setRawInputType(InputType.TYPE_NULL);
               tfNepr[4] = clientOrg;

               dataT = (CheckBox) findViewById(R.id.data_t);
               dataT.setText(R.string.value_date);
               // Ticking the box shows the date picker through onCheckedChanged, and FillOutDOC
               // uses the picker's date only while the box is ticked.
               dataT.setOnCheckedChangeListener(this);

               dfNepr = (DatePicker) findViewById(R.id.datePicker);

               TextView custDet = (TextView) findViewById(R.id.custDet);
               custDet.setText(getString(R.string.requisites_of_the_client));
            }

            // Only new documents and the two creation starts show the send button at this point.
            if((newOn || perehod == "PlatAct" || perehod == "TemplListAct")) {
               sendPlat.setVisibility(View.VISIBLE);
            }
            command = 22;

            final TextView nds_param_t = (TextView) findViewById(R.id.radiogr_t);
            nds_param_t.setText(R.string.nds_parameters);
            radioGr = (RadioGroup) findViewById(R.id.radioGr);
            // The caption is hidden unless this is a new payment started from PlatAct; the radio
            // buttons themselves stay.
            if(!newOn || perehod != "PlatAct") nds_param_t.setVisibility(View.GONE);
            View.OnClickListener radioListener = new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // Maps the clicked button to a mode for DoComputeNDS: radio1 gives 1, radio2
                  // gives 2, any other button 0. Errors such as Double.parseDouble failing on
                  // non-numeric sum text are only logged.
                  RadioButton rb = (RadioButton) v;
                  // 0 - с НДС, 1 - без НДС, 2 - добавить к сумме
                  int idNDS = 0;
                  if(rb.getId() == R.id.radio1) {
                     idNDS = 1;
                  }
                  if(rb.getId() == R.id.radio2) {
                     idNDS = 2;
                  }
                  try {
                     DoComputeNDS(idNDS);
                  } catch (Exception e1) {
                     wLog.Write("NewPlatAct NewPlat() e1=" + e1.toString());
                  }
               }
            };

            RadioButton radio0 = (RadioButton) findViewById(R.id.radio0);
            radio0.setText(getString(R.string.with_nds));
            radio0.setOnClickListener(radioListener);

            RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);
            radio1.setText(getString(R.string.without_nds));
            radio1.setOnClickListener(radioListener);

            RadioButton radio2 = (RadioButton) findViewById(R.id.radio2);
            radio2.setText(getString(R.string.add_to_sum));
            radio2.setOnClickListener(radioListener);

            if(onlyView) {
               radio0.setEnabled(false);
               radio1.setEnabled(false);
               radio2.setEnabled(false);
            }
            // A template fills the correspondent fields. The MFO is set only when the template has
            // no IBAN, because a 29-character IBAN in the account field makes its watcher derive
            // the MFO. setForNDS then chooses the radio button from the purpose.
            if(templateId != null) {
               setTitle(R.string.new_from_template);
               TemplateItem template = UI.TL.TemplItemUser.get(templateId);
               title.setVisibility(View.VISIBLE);
               title.setText(template.getName());
               title.setTextSize(18);
               title.setMaxLines(1);
               title.setEllipsize(TextUtils.TruncateAt.END);
               acct.setText(template.getRcpIban().isEmpty() ? template.getRcpAccount() : template.getRcpIban());
               if(template.getRcpIban().isEmpty()) mfo.setText(template.getMFO());
               org.setText(template.getRcpName());
               egr.setText(template.getRcpOKPO());
               nazPlat.setText(template.getPaymentDetails());
               setForNDS();
            }
            _VDate VDate_ = null;
            if(neprDocId != null) {
               if(!newOn) {
                  ((TextView) findViewById(R.id.prim_t)).setText((getString(R.string.note)) + ":  ");
                  ((TextView) findViewById(R.id.prim)).setText(WaitingDocs[neprDocId].Rem);
               } else {
                  ((TextView) findViewById(R.id.prim_t)).setText((getString(R.string.note)) + ":  ");
                  ((TextView) findViewById(R.id.prim)).setText(WaitingDocs[neprDocId].Rem);
               }

               // SetTfNepr gets the IBAN when it is not blank, else the plain account, the same
               // rule as for the client account.
               SetTfNepr(WaitingDocs[neprDocId].Cor.Iban.trim().isEmpty() ?
                     WaitingDocs[neprDocId].Cor.Acc : WaitingDocs[neprDocId].Cor.Iban.trim(),
                     WaitingDocs[neprDocId].Cor.Mfo,
                     WaitingDocs[neprDocId].Cor.Bank,
                     WaitingDocs[neprDocId].Cor.Name,
                     WaitingDocs[neprDocId].Cor.Okpo,
                     WaitingDocs[neprDocId].Np);
               if(!newOn) {
                  tfNepr[0].setText(WaitingDocs[neprDocId].Ndoc);
                  // Editing is allowed when Status() is not 2 and index 1 of Right is not '-'. The
                  // view_edit title set here is what savePlat checks later to choose an update
                  // instead of a new document.
                  if(WaitingDocs[neprDocId].Status() != 2 && UI.A[cfg.getNumCurrentAcc()].Right.charAt(1) != '-') {
                     setTitle(R.string.view_edit);
                     invalidateOptionsMenu();
                     if(sendPlat.getVisibility() == View.GONE) {
                        sendPlat.setVisibility(View.VISIBLE);
                     }
                  } else {
                     setTitle(R.string.look_inside);
                     radio0.setEnabled(false);
                     radio1.setEnabled(false);
                     radio2.setEnabled(false);
                  }

                  // DK 0 is labelled as a debit document, anything else as credit.
                  if(WaitingDocs[neprDocId].DK == 0) {
                     title.setVisibility(View.VISIBLE);
                     title.setText(R.string.debit_document);
                  } else {
                     title.setVisibility(View.VISIBLE);
                     title.setText(R.string.credit_document);
                  }
               } else {
                  setTitle(R.string.new_payment_based_on);
               }
               // A copy ("new on old") starts with an empty sum; only a view or edit loads the
               // stored amount.
               if(!newOn)
                  SetSumma(WaitingDocs[neprDocId].Sum);
               command = 23;
               // A blank value date gives null, which leaves the picker at its default date.
               VDate_ = getVD(WaitingDocs[neprDocId]);
            }

            if(sendDocId != null) {
               ((TextView) findViewById(R.id.prim_t)).setText((getString(R.string.note)) + ":  ");
               ((TextView) findViewById(R.id.prim)).setText(SendDocs[sendDocId].Rem);
               // Sent documents are loaded like waiting ones, but are never editable here.
               SetTfNepr(SendDocs[sendDocId].Cor.Iban.trim().isEmpty() ?
                     SendDocs[sendDocId].Cor.Acc : SendDocs[sendDocId].Cor.Iban.trim(),
                     SendDocs[sendDocId].Cor.Mfo,
                     SendDocs[sendDocId].Cor.Bank,
                     SendDocs[sendDocId].Cor.Name,
                     SendDocs[sendDocId].Cor.Okpo,
                     SendDocs[sendDocId].Np);
               if(!newOn) {
                  tfNepr[0].setText(SendDocs[sendDocId].Ndoc);
                  setTitle(R.string.made_view);

                  if(SendDocs[sendDocId].DK == 0) {
                     title.setVisibility(View.VISIBLE);
                     title.setText(R.string.debit_document);
                  } else {
                     title.setVisibility(View.VISIBLE);
                     title.setText(R.string.credit_document);
                  }
               } else {
                  setTitle(R.string.new_payment_based_on);
               }
               if(!newOn)
                  SetSumma(SendDocs[sendDocId].Sum);
               command = 33;
               VDate_ = getVD(SendDocs[sendDocId]);
            }
            if(delDocId != null) {
               ((TextView) findViewById(R.id.prim_t)).setText((getString(R.string.note)) + ":  ");
               ((TextView) findViewById(R.id.prim)).setText(DelDocs[delDocId].Rem);
               // Deleted documents are loaded the same way as sent ones.
               SetTfNepr(DelDocs[delDocId].Cor.Iban.trim().isEmpty() ?
                     DelDocs[delDocId].Cor.Acc : DelDocs[delDocId].Cor.Iban.trim(),
                     DelDocs[delDocId].Cor.Mfo,
                     DelDocs[delDocId].Cor.Bank,
                     DelDocs[delDocId].Cor.Name,
                     DelDocs[delDocId].Cor.Okpo,
                     DelDocs[delDocId].Np);
               if(!newOn) {
                  tfNepr[0].setText(DelDocs[delDocId].Ndoc);
                  setTitle(R.string.deleted_view);

                  if(DelDocs[delDocId].DK == 0) {
                     title.setVisibility(View.VISIBLE);
                     title.setText(R.string.debit_document);
                  } else {
                     title.setVisibility(View.VISIBLE);
                     title.setText(R.string.credit_document);
                  }
               } else {
                  setTitle(R.string.new_payment_based_on);
               }
               if(!newOn)
                  SetSumma(DelDocs[delDocId].Sum);
               command = 35;
               VDate_ = getVD(DelDocs[delDocId]);
            }

            // The value-date checkbox stays hidden unless the source had no value date and this is
            // a new payment.
            dataT.setVisibility(View.GONE);

            System.out.println(dfNepr.getVisibility());
            if(VDate_ != null) {
               System.out.println("y=" + VDate_.getYear() + " m=" + VDate_.getMonth() + " d=" + VDate_.getDate());
               // Year plus 1900 matches FillOutDOC, which subtracts 1900 before building a _VDate.
               dfNepr.updateDate(VDate_.getYear() + 1900, VDate_.getMonth(), VDate_.getDate());
            } else {
               if(newOn || perehod == "PlatAct" || perehod == "TemplListAct")
                  dataT.setVisibility(View.VISIBLE);
            }

            // The picker starts hidden in every case and appears only when the checkbox is ticked.
            dfNepr.setVisibility(View.GONE);

            // Taken after every programmatic setText, so areChangedFields compares with the loaded
            // values and a freshly opened document counts as unchanged.
            savedTextFromField = new String[8];
            savedTextFromField[0] = tfNepr[0].getText().toString();
            savedTextFromField[1] = tfNepr[6].getText().toString();
            savedTextFromField[2] = tfNepr[7].getText().toString();
            savedTextFromField[3] = tfNepr[9].getText().toString();
            savedTextFromField[4] = tfNepr[10].getText().toString();
            savedTextFromField[5] = tfNepr[11].getText().toString();
            savedTextFromField[6] = tfNepr[12].getText().toString();
            savedTextFromField[7] = tfNepr[13].getText().toString();
         }
         catch(Exception e4) {
            wLog.Write("NewPlatAct NewPlat() e4= " + e4.toString());
            showAlert(999, "", false, 2, false, this);
         }
         catch(Error er4) {
            wLog.Write("NewPlatAct NewPlat() er4= " + er4.toString());
            showAlert(100, "", false, 2, false, this);
         }
      }
   }

   /**
    * Pads the kopecks so CheckDocFieldsBeforeSend can read two characters: "" becomes "00" and "5"
    * becomes "05". errFlag is reset before the background save so that no earlier code is
    * reported.
    */
   private void savePayment() {
      if(tfNepr[12].getText().toString().length() < 1) {
         tfNepr[12].setText("00");
      } else if(tfNepr[12].getText().toString().length() == 1) {
         tfNepr[12].setText("0" + tfNepr[12].getText().toString());
      }
      errFlag = 0;
      new ExecuteTask().execute();
   }

   /**
    * Returns null when the stored value date's text is blank, meaning no value date.
    */
   private _VDate getVD(DocumentV _dD) {
      if(_dD.VDate.toString().trim().length() == 0)
         return null;
      else
         return _dD.VDate.toVDate();
   }

   /**
    * Binds the correspondent, sum and purpose fields to slots 6 to 13 and attaches their watchers;
    * it sets fieldsInitialised at the end.
    */
   private void InitTfNepr()
   {
      ((TextView) findViewById(R.id.acct_t)).setText(R.string.account_of_the_correspondent);
      acct = (EditText) findViewById(R.id.acct);
      acct.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void onTextChanged(CharSequence s, int start, int before,
               int count) {
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count,
               int after) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            // Each change appends a 29-character length filter and an upper-case filter to the
            // filters already on the field.
            InputFilter[] fArray = acct.getFilters();
            InputFilter[] fNewArray = new InputFilter[fArray.length + 2];
            System.arraycopy(fArray, 0, fNewArray, 0, fArray.length);
            InputFilter[] adFilters = new InputFilter[] { new InputFilter.LengthFilter(29), new InputFilter.AllCaps()};
            fNewArray[fArray.length] = adFilters[0];
            fNewArray[fArray.length + 1] = adFilters[1];
            acct.setFilters(fNewArray);
            // Below 29 characters the MFO is cleared if it has text; at 29 it is taken from the
            // IBAN by IBANtools.GetMFO, which in turn fires the MFO watcher and its bank lookup.
            // Example: typing the 28th character clears the MFO and the 29th fills it.
            if(s.toString().length() < 29) {
               if(!mfo.getText().toString().isEmpty())
                  mfo.setText("");
            } else
               mfo.setText(IBANtools.GetMFO(s.toString()));
         }
      });
      tfNepr[6] = acct;

      ((TextView) findViewById(R.id.egr_t)).setText(R.string.egrpou_correspondent);
      egr = (EditText) findViewById(R.id.egr);
      tfNepr[10] = egr;

      ((TextView) findViewById(R.id.mfo_t)).setText(R.string.mfo_correspondent);
      mfo = (EditText) findViewById(R.id.mfo);
      mfo.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void onTextChanged(CharSequence s, int start, int before,
               int count) {
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count,
               int after) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            // A six-character MFO is resolved on a new thread because BankName may make a request;
            // the result is applied on the UI thread, red with the non-existent message when it is
            // empty. Any other length clears the bank field.
            final String mfoString = mfo.getText().toString().trim();
            if(mfoString.length() == 6) {
               new Thread(new Runnable() {
                  @Override
                  public void run() {
                     final String bankName = BankName(mfoString);
                     runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           if(!bankName.isEmpty()) {
                              bank.setTextColor(Color.BLACK);
                              bank.setText(bankName);
                           } else {
                              bank.setTextColor(Color.RED);
                              bank.setText(R.string.non_existent_mfo);
                           }
                        }
                     });
                  }
               }).start();
            } else {
               bank.getText().clear();
            }
         }
      });
      tfNepr[7] = mfo;

      Button getBank = (Button) findViewById(R.id.getBank);
      getBank.setText(R.string.get);
      // The button starts GetBankTask only when the MFO is not blank; it is hidden with INVISIBLE
      // just below, so it keeps its space.
      getBank.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if("".equals(tfNepr[7].getText().toString().trim()))
               alertDialog(getString(R.string.enter_the_correspondent_mfo), false);
            else {
               new GetBankTask().execute();
            }
         }
      });

      getBank.setVisibility(View.INVISIBLE);

      ((TextView) findViewById(R.id.bank_t)).setText(R.string.correspondent_bank);
      bank = (EditText) findViewById(R.id.bank);
      tfNepr[8] = bank;

      ((TextView) findViewById(R.id.org_t)).setText(R.string.correspondents_company);
      org = (EditText) findViewById(R.id.org);
      tfNepr[9] = org;

      TextView sumG_t = (TextView) findViewById(R.id.sumG_t);
      sumG_t.setText(getString(R.string.sum) + " (" + getString(R.string.grn) + ".)");
      EditText sumG = (EditText) findViewById(R.id.sumG);
      tfNepr[11] = sumG;

      TextView sumcop_t = (TextView) findViewById(R.id.sumcop_t);
      sumcop_t.setText(getString(R.string.sum) + " (" + getString(R.string.cop) + ".)");
      EditText sumcop = (EditText) findViewById(R.id.sumcop);
      tfNepr[12] = sumcop;

      ((TextView) findViewById(R.id.nazplat_t)).setText(R.string.purpose_of_payment);
      nazPlat = (EditText) findViewById(R.id.nazplat);
      tfNepr[13] = nazPlat;

      // пересчет НДС при изменении суммы
      tfNepr[11].addTextChangedListener(new TextWatcher()
      {
         @Override
         public void onTextChanged(CharSequence s, int start, int before,
               int count) {
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count,
               int after) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            // The grn and kopeck watchers recompute only while radio0 is checked, when
            // ComputeNDS(false) rewrites the NDS phrase in the purpose for the new sum; the other
            // modes leave the purpose alone.
            if(radioGr.getCheckedRadioButtonId() == R.id.radio0)
               ComputeNDS(false);
         }
      });

      tfNepr[12].addTextChangedListener(new TextWatcher()
      {
         @Override
         public void onTextChanged(CharSequence s, int start, int before,
               int count) {
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count,
               int after) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            if(radioGr.getCheckedRadioButtonId() == R.id.radio0)
               ComputeNDS(false);
         }
      });

      // Read-only mode disables every correspondent and sum field and shrinks the bank button to
      // zero size.
      if(onlyView) {
         acct.setEnabled(false);
         getBank.setVisibility(View.INVISIBLE);
         getBank.setWidth(0);
         getBank.setHeight(0);
         egr.setEnabled(false);
         mfo.setEnabled(false);
         bank.setEnabled(false);
         org.setEnabled(false);
         sumG.setEnabled(false);
         sumcop.setEnabled(false);
         nazPlat.setEnabled(false);
      }

      fieldsInitialised = true;
   }


   private String BankName(String bnkid)
   {
      // Only six-character ids whose first character is '3' or '8' are looked up; anything else
      // returns "" at once.
      if(bnkid.length() == 6 && (bnkid.charAt(0) == '3' || bnkid.charAt(0) == '8')) {
         String Res = "";

         // MFO_buffer and Bank_buffer are parallel vectors searched linearly. Only successful
         // lookups are added, so a failed MFO is asked for again next time.
         if(!MFO_buffer.isEmpty())
            for(int i = 0; i < MFO_buffer.size(); i++)
               if(MFO_buffer.elementAt(i).toString().equals(bnkid))
                  return Bank_buffer.elementAt(i).toString();

         // A null reply or any Verr, Exception or Error gives "", which callers treat as an
         // unknown MFO.
         try {
            Res = RQ.R_GetMfo(Id, bnkid);
            if(Res == null) {
               Res = "";
            } else {
               MFO_buffer.addElement(bnkid);
               Bank_buffer.addElement(Res);
            }
         }
         catch(Verr E) {wLog.Write("NewPlatAct BankName() E=" + VegaErrorSt(E)); Res = "";}
         catch(Exception e) {wLog.Write("NewPlatAct BankName() e=" + e.toString()); Res = "";}
         catch(Error er) {wLog.Write("NewPlatAct BankName() er=" + er.toString()); Res = "";}

         return Res;
      } else
         return "";
   }

   /**
    * Runs on ExecuteTask's background thread. When the account's Right string has at least 8
    * characters and index 6 is '-', a correspondent MFO other than UI.Mfo, compared trimmed and
    * ignoring case, is refused; an empty MFO passes here and is left to the later checks.
    */
   private void saveNewDoc() {
      if(UI.A[cfg.getNumCurrentAcc()].Right.length() >= 8)
         if(UI.A[cfg.getNumCurrentAcc()].Right.charAt(6) == '-') {
            String mfoG = mfo.getText().toString().trim();
            if(!UI.Mfo.trim().equalsIgnoreCase(mfoG) && mfoG.length() > 0) {
               // This runs in ExecuteTask's background; errFlag 10 shows vegaError on the UI thread.
               vegaError =
                     getString(R.string.on_this_account) +
                     " (" + UI.A[cfg.getNumCurrentAcc()].Acc.Acc + "/" + UI.A[cfg.getNumCurrentAcc()].Acc.Val + "/" + UI.A[cfg.getNumCurrentAcc()].Acc.Sub +
                     ")" + " " +
                     getString(R.string.it_is_forbidden_to_create_documents_in_the_direction_of_the_correspondent_of_another_bank);
               errFlag = 10;
               return;
            }
         }

      wLog.Write("NewPlatAct saveNewDoc() MFOcli=" + tfNepr[2].getText().toString() +
            " NDoc=" + tfNepr[0].getText().toString() +
            " MFOcor=" + tfNepr[7].getText().toString() +
            " sum=" + tfNepr[11].getText().toString() + "grn. " +
            tfNepr[12].getText().toString() + "kop.");

      // Validation and sending follow in savePlat; the log line above only records the values.
      savePlat();
   }



   private void savePlat()
   {
      if(!CheckDocFieldsBeforeSend())
         return;

      // The view_edit title marks an editable waiting document, so the existing entry is updated;
      // every other title creates a new document.
      if(getTitle().equals(getString(R.string.view_edit))) {
         savePl(1);
      } else {
         DocumentV NewPlat = savePl(0);
         // A new document is appended by copying WaitingDocs into an array one longer. Example: 3
         // entries become 4, with the new document at index 3.
         if(NewPlat != null) {
            if(WaitingDocs == null) {
               WaitingDocs = new DocumentV[1];
               WaitingDocs[0] = NewPlat;
            } else {
               DocumentV[] PD = new DocumentV[WaitingDocs.length + 1];
               System.arraycopy(WaitingDocs, 0, PD, 0, WaitingDocs.length);
               PD[WaitingDocs.length] = NewPlat;
               WaitingDocs = PD;
            }
         }
      }
   }

   private boolean CheckDocFieldsBeforeSend()
   {
      // Slot 8, the bank field, is skipped and left null in arr; CheckFillOut skips the same
      // index.
      String[] arr = new String[tfNepr.length];

      for(int i = 0; i < tfNepr.length; i++) {
         if(i == 8)
            continue;
         arr[i] = tfNepr[i].getText().toString().trim();
         // Outside loading mode an empty field becomes "***", so the fill check cannot fail there;
         // only in loading mode do empty fields give errFlag 4.
         if(!is_loading)
            if("".equals(arr[i]))
               arr[i] = "***";
      }
      if(!CheckPayOrder(arr)) {
         return false;
      } else if((tfNepr[11].getText().toString().isEmpty() || tfNepr[11].getText().toString().charAt(0) == '0') &&
            tfNepr[12].getText().toString().charAt(0) == '0' &&
            tfNepr[12].getText().toString().charAt(1) == '0') {
         errFlag = 9;
         return false;
      } else if(is_loading == true) {
         if(!CheckSecKey()) {
            errFlag = 1;
            System.out.println("return 3");
            return false;
         } else
         if(nSign < 1 || nSign > 4) {
            errFlag = 2;
            return false;
         } else
         if(nSign > UI.A[cfg.getNumCurrentAcc()].NSign) {
            errFlag = 2;
            return false;
         }
      }
      // The bank is looked up again only when the MFO text differs from SavMFO. Example: SavMFO
      // 300001 and field "300001" skip it. An empty name resets SavMFO to 0 and sets errFlag 3.
      if(!String.valueOf(SavMFO).equalsIgnoreCase(tfNepr[7].getText().toString().trim())) {
         StrBankName = BankName(tfNepr[7].getText().toString().trim());
         SavMFO = Integer.valueOf(tfNepr[7].getText().toString().trim());
         if(StrBankName.isEmpty()) {
            SavMFO = 0;
            errFlag = 3;
            return false;
         }
      }
      return true;
   }

   /**
    * The first failing check sets the code: 4 empty field, 5 payment to the same account, 6 short
    * purpose, 11 non-IBAN or invalid IBAN, 7 account and MFO mismatch, 8 EGRPOU error.
    */
   private boolean CheckPayOrder(String[] PN)
   {

      if(!CheckFillOut(PN)) {
         errFlag = 4;
         return false;
      } else if(!CheckSameAccount(new String[]{PN[1], PN[6], PN[2], PN[7]})) {
         errFlag = 5;
         return false;
      } else if(!CheckFillNp(PN[13])) {
         errFlag = 6;
         return false;
      }
      String acc = PN[6];
      // The correspondent account must be an IBAN starting with "UA" in any case; a valid one is
      // reduced by IBANtools.GetAcc before the account and MFO check.
      if(!acc.toUpperCase().startsWith("UA")) {errFlag = 11; return false;}
      if(acc.toUpperCase().startsWith("UA"))
         if(!IBANtools.CheckIBAN(acc)) {errFlag = 11; return false;}
         else acc = IBANtools.GetAcc(acc);
      String Mfo = PN[7];
      String Egr = PN[10];
      if(!CheckAccMfo(acc, Mfo)) {
         errFlag = 7;
         return false;
      } else if(ChkKey.ChkOkpo(Egr) != ' ') {
         errFlag = 8;
         return false;
      }
      return true;
   }


   /**
    * Stops at the first empty entry other than index 8 and records the matching tfNepr field.
    */
   private boolean CheckFillOut(String[] PP) {
      for(int i = 0; i < PP.length; i++)
         if(i != 8)
            if(PP[i].length() == 0) {
               emptyField = tfNepr[i];
               return false;
            }
      return true;
   }

   private boolean CheckFillNp(String np) {
      // Needs at least three characters, so "ab" fails with errFlag 6.
      return np.length() >= 3;
   }

   /**
    * Expects client account, correspondent account, client MFO and correspondent MFO in that
    * order. IBANs are reduced to accounts, and the check fails only when both accounts and both
    * MFOs are equal. Example: the same account with a different MFO passes.
    */
   private boolean CheckSameAccount(String[] PP) {
      String a1 = PP[0];
      a1 = a1.startsWith("UA") ? IBANtools.GetAcc(a1) : a1;
      String a2 = PP[1];
      a2 = a2.startsWith("UA") ? IBANtools.GetAcc(a2) : a2;
      String m1 = PP[2];
      String m2 = PP[3];
      return (a1.compareTo(a2) != 0) || (m1.compareTo(m2) != 0);
   }


   boolean CheckAccMfo(String Acc, String Mfo) {
      // ChkKey.ChkAcc returns the space character when the account fits the MFO.
      return (ChkKey.ChkAcc(Acc, Mfo) == ' ');
   }

   private void SetTfNepr(String Acc, String Mfo, String Bank, String Name, String Egr, String Purp)
   {
      // A blank stored bank name is resolved from the MFO through BankName, on whatever thread
      // calls this.
      String Bnk = Bank.trim();
      if("".equals(Bnk)) {
         Bnk = BankName(Mfo);
      }

      tfNepr[6].setText(Acc);
      // The MFO is set only for a non-IBAN account; with a 29-character IBAN the account watcher
      // has already filled it.
      if(!tfNepr[6].getText().toString().startsWith("UA"))
         tfNepr[7].setText(Mfo);
      tfNepr[8].setText(Bnk);
      tfNepr[9].setText(Name);
      tfNepr[10].setText(Egr);
      tfNepr[13].setText(Purp);
      // Runs last so the radio choice reflects the purpose just loaded.
      setForNDS();
   }

   /**
    * The stored sum is digits in kopecks, with the last two digits as kopecks. Examples: "7" gives
    * 0 and "07", "45" gives 0 and "45", "12345" gives "123" and "45", and "0" or "" gives 0 and
    * "00".
    */
   private void SetSumma(String Summ)
   {
      if("0".equals(Summ))
      {
         tfNepr[11].setText("0");
         tfNepr[12].setText("00");
      }
      else
      {
         switch(Summ.length())
         {
         case 0:
         {
            tfNepr[11].setText("0");
            tfNepr[12].setText("00");
            break;
         }
         case 1:
         {
            tfNepr[11].setText("0");
            tfNepr[12].setText("0" + Summ);
            break;
         }
         case 2:
         {
            tfNepr[11].setText("0");
            tfNepr[12].setText(Summ);
            break;
         }
         default:
         {
            tfNepr[11].setText(Summ.substring(0, Summ.length() - 2));
            tfNepr[12].setText(Summ.substring(Summ.length() - 2));
            break;
         }
         }
      }
   }

   private DocumentV savePl(int Status) {
      DocumentV NewPlat = null;

      // A non-zero Status re-sends the waiting document at neprDocId through SendPay with the old
      // document, and replaces the entry only when sending returns a document; the entry is
      // returned either way.
      if(Status != 0) {
         int i = neprDocId;
         DocumentV RetVal;
         if((i != -1)) {
            RetVal = SendPay(WaitingDocs[i]);
            if(RetVal != null) WaitingDocs[i] = RetVal;
            NewPlat = WaitingDocs[i];
         }
      } else
         if(!is_loading) {
            NewPlat = FillOutDOC(new DocumentV());
            NewPlat.PDate.D = 3;
            NewPlat.FillCli(UI);
         } else {
            NewPlat = SendPay(null);
         }

      return NewPlat;
   }

   private DocumentV FillOutDOC(DocumentV doc)
   {
      doc.Ndoc = UT.DelBadChar(tfNepr[0].getText().toString().trim());
      doc.Np = UT.DelBadChar(tfNepr[13].getText().toString().trim());
      doc.TypeDoc = 1;
      doc.DK = 0;
      // The sum is the grn text followed by two kopeck digits, with longer kopecks cut to two.
      // Examples: "12" and "5" give "1205"; "" and "07" give "07"; "0" and "00" give "000".
      String r12 = UT.DelBlank(tfNepr[12].getText().toString().trim());
      String r11 = UT.DelBlank(tfNepr[11].getText().toString().trim());
      int l = r12.length();
      if(l > 2) r12 = r12.substring(0, 2);
      if(r11.length() == 0) doc.Sum = r12;
      else {
         if(l == 0) r12 = "00";
         doc.Sum = r11 + ((l == 1) ? ("0" + r12) : r12);
      }
      // Strips leading zeros but keeps the last character. Example: "000" becomes "0" and "07"
      // becomes "7".
      for(int ll = doc.Sum.length(); ll > 1 && doc.Sum.charAt(0) == '0'; ll--) doc.Sum = doc.Sum.substring(1);
      // Плательщик
      doc.Cli.Name = tfNepr[3].getText().toString().trim();
      doc.Cli.Bank = tfNepr[4].getText().toString().trim();
      doc.Cli.Okpo = tfNepr[5].getText().toString().trim();
      doc.Cli.Okpo = UT.DelBlank(doc.Cli.Okpo);
      doc.Cli.Mfo = tfNepr[2].getText().toString().trim();
      doc.Cli.Mfo = UT.DelBlank(doc.Cli.Mfo);
      // номер счета плательщика
      if(tfNepr[1].getText().toString().trim().startsWith("UA")) {
         doc.Cli.Acc = IBANtools.GetAcc(tfNepr[1].getText().toString().trim());
         doc.Cli.Iban = tfNepr[1].getText().toString().trim();
      } else
         doc.Cli.Acc = tfNepr[1].getText().toString().trim();
      doc.Cli.Acc = UT.DelBlank(doc.Cli.Acc);
      doc.Sub = UI.A[cfg.getNumCurrentAcc()].Acc.Sub; // мфо счета плательщика
      // Получатель
      doc.Cor.Name = UT.DelBadChar(tfNepr[9].getText().toString().trim());
      // Comes from the lookup in CheckDocFieldsBeforeSend, not from field 8.
      doc.Cor.Bank = StrBankName;
      doc.Cor.Okpo = tfNepr[10].getText().toString().trim();
      doc.Cor.Okpo = UT.DelBlank(doc.Cor.Okpo);
      doc.Cor.Mfo = tfNepr[7].getText().toString().trim();
      doc.Cor.Mfo = UT.DelBlank(doc.Cor.Mfo);
      // счёт получателя
      if(tfNepr[6].getText().toString().trim().startsWith("UA")) {
         doc.Cor.Acc = IBANtools.GetAcc(tfNepr[6].getText().toString().trim());
         doc.Cor.Iban = tfNepr[6].getText().toString().trim();
      } else
         doc.Cor.Acc = tfNepr[6].getText().toString().trim();
      doc.Cor.Acc = UT.DelBlank(doc.Cor.Acc);
      // The value date is the picker's date when its checkbox is ticked, otherwise none.
      if(dfNepr != null) doc.VDate.GetDate(dataT.isChecked() ? new _VDate(dfNepr.getYear() - 1900, dfNepr.getMonth(), dfNepr.getDayOfMonth()) : null);

      VtDt dt;
      // RDate is replaced only when UT.CreateVtDt returns a value for the current date.
      dt = UT.CreateVtDt(new _VDate());
      if(dt != null) doc.RDate = dt;

      return doc;
   }

   /**
    * Builds, signs and sends a document. With oldDoc null a new document goes through RQ.R_PutDoc;
    * otherwise RQ.R_ChgDoc gets the old and new versions. Returns the signed document on a
    * non-null reply, else null.
    */
   private DocumentV SendPay(DocumentV oldDoc)
   {
      SR.TypeOfPackage = 105;
      DocumentV newDoc = new DocumentV();
      try {
         DocumentV doc = FillOutDOC(newDoc);
         doc.PDate.D = 3;

         doc.FillCli(UI);

         doc = fillClientBank(doc, cfg.getNumCurrentAcc());

         // Signing uses the account's NSign, and lastSignedDoc is set before sending, so it is set
         // even when the request later fails.
         doc.SignDoc(Id, V, UI.A[cfg.getNumCurrentAcc()].NSign);
         lastSignedDoc = doc;

         String Res;

         wLog.Write("R_PutDoc Num=" + doc.Ndoc + " Status=" + doc.PDate.D + " Id=" + Integer.toString(doc.idDoc) + "|");
         // In demo mode no request is made; the number comes from UT.getNdoc and all four time
         // stamps get the current time.
         if(UT.demoVer) {
            Res = UT.getNdoc(doc.Ndoc);
            doc.TimeDoc[3] = doc.TimeDoc[2] = doc.TimeDoc[1] = doc.TimeDoc[0] = new VtTm(new _VDate());
         } else if(oldDoc == null) {
            Res = RQ.R_PutDoc(Id, doc);
         } else {
            Res = RQ.R_ChgDoc(Id, oldDoc, doc);
         }

         if(Res != null) {
            // The reply becomes the account's next document number, which ExecuteTask writes into
            // field 0 after clearing the form.
            UI.A[cfg.getNumCurrentAcc()].Ndoc = Res;
            AccExt aEx = new AccExt();
            aEx.Acc = doc.Cli.Acc;
            aEx.Val = doc.Val;
            return doc;
         }
      }
      catch(Verr E) {
         // Only the low 12 bits of the error code are printed; the message kept in vegaError is
         // shown for errFlag 10.
         int er = E.V_Err & 4095;
         System.out.println("com=" + er);
         errFlag = 10;
         System.out.println("ErrFlag " + errFlag);
         vegaError = VegaErrorSt(E);
         wLog.Write("NewPlatAct SendPay() E=" + vegaError);
      }
      catch(Exception e) {
         // Other exceptions also set errFlag 10 but keep any earlier vegaError. An Error is only
         // logged, and a null reply sets no code, so those cases still return null with errFlag
         // unchanged.
         errFlag = 10;
         wLog.Write("NewPlatAct SendPay() e=" + e.toString());
      }
      catch(Error er) {wLog.Write("NewPlatAct SendPay() er=" + er.toString());}

      return null;
   }

   private DocumentV fillClientBank(DocumentV doc, final int acc)
   {
      // When the account's Sub has six characters it overrides the client MFO, and its bank name
      // comes from BankName.
      if(UI.A[acc].Acc.Sub.length() == 6) {
         doc.Cli.Mfo = UI.A[acc].Acc.Sub;
         doc.Cli.Bank = BankName(UI.A[acc].Acc.Sub);
      }

      return doc;
   }

   private void alertDialog(String Mess, final boolean Return) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
      .setMessage(Mess)
      .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            // Ok resets errFlag, so a later code is not hidden by one already shown.
            errFlag = 0;
            if(Return)
               back();
         }
      });
      // With Return set, the dialog cannot be dismissed except through Ok, which calls back().
      if(Return)
         builder.setCancelable(false);
      builder.show();
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Every call replaces the progress field with a new dialog; Activity's managed-dialog cache
      // is what lets showDialog reuse it.
      progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.сommunicating_wait));
      progress.setMax(10);
      return progress;
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Only dataT registers this listener; the picker is shown while the box is ticked.
      if(dataT.isChecked()) {
         dfNepr.setVisibility(View.VISIBLE);
      } else {
         dfNepr.setVisibility(View.GONE);
      }
   }

   // 0 - с НДС, 1 - без НДС, 2 - добавить НДС к сумме
   private void DoComputeNDS(int mode) {
      // Mode 2 first scales the sum by 1.2 in the sum fields, then appends the NDS part of that
      // new sum to the purpose. Radio2 is checked at that point, so the sum watchers do not
      // recompute again.
      switch(mode) {
      case 0:
         ComputeNDS(false);
         break;
      case 1:
         ProcComputeNoNDS();
         break;
      case 2:
         ComputeNDS(true);
         ComputeNDS(false);
         break;
      default:
         break;
      }
   }

   // addToSum: пересчитать сумму с НДС, иначе дописать НДС в назначение платежа
   private void ComputeNDS(boolean addToSum) {
      String purpose = tfNepr[13].getText().toString().trim();
      // A purpose starting with "*;" is never rewritten.
      if(purpose.length() >= 2 && purpose.startsWith("*;"))
         return;
      String grn = UT.DelBlank(tfNepr[11].getText().toString().trim());
      String cop = UT.DelBlank(tfNepr[12].getText().toString().trim());
      // Empty sum text counts as 0; non-numeric text throws, and the radio listener logs the
      // throw.
      double grnValue = grn.length() != 0 ? Double.parseDouble(grn) : 0.0;
      double copValue = cop.length() != 0 ? Double.parseDouble(cop) : 0.0;
      double nds;
      if(!addToSum) {
         double sum = grnValue + copValue * 0.01;
         // The NDS part is a sixth of the sum plus 0.0001, so values exactly on a half kopeck
         // round up. Example: 120.00 gives 20.0001, so 20 grn and 00 kop.
         nds = 1.0 * sum / 6.0 + 0.0001;
         double total = sum + nds;
         double totalCop = (total - (long) total) * 100.0;
         long totalCopRounded = (long) totalCop;
         if(totalCop - totalCopRounded > 0.5)
            totalCopRounded += 1L;
         if(totalCopRounded == 100L)
            totalCopRounded = 0L;
         String totalCopText = ("" + totalCopRounded).length() == 1 ? "0" + totalCopRounded : "" + totalCopRounded;
      } else {
         // Adding NDS multiplies the sum by 1.2. Example: 100.00 becomes 120.0, which is written
         // back as "120" and "00".
         nds = (grnValue + copValue * 0.01) * 1.2;
      }
      long ndsGrn = (long) nds;
      double ndsCop = (nds - ndsGrn) * 100.0;
      long ndsCopRounded = (long) ndsCop;
      // Half a kopeck or more rounds up, and 100 kopecks carry into grn. Example: 10.996 gives
      // 99.6 kop, rounded to 100, so 11 grn and 00 kop.
      if(ndsCop - ndsCopRounded >= 0.5)
         ndsCopRounded += 1L;
      if(ndsCopRounded == 100L) {
         ndsGrn += 1L;
         ndsCopRounded = 0L;
      }
      int copLength = ("" + ndsCopRounded).length();
      String copText;
      if(copLength == 0) {
         copText = "00";
      } else if(copLength == 1) {
         copText = "0" + ndsCopRounded;
      } else {
         copText = "" + ndsCopRounded;
      }
      if(addToSum) {
         tfNepr[11].setText("" + ndsGrn);
         tfNepr[12].setText(copText);
      } else {
         String ndsText = " \u0443 \u0442.\u0447. \u041f\u0414\u0412  " + ndsGrn + " \u0433\u0440\u043d. " + copText
               + " \u043a\u043e\u043f.";
         // purposeWithoutNds returns lower-case text with any earlier NDS phrase cut off; if the
         // new purpose would exceed 160 characters the field is left as it was.
         String newPurpose = purposeWithoutNds(purpose) + ndsText;
         if(newPurpose.length() > 160)
            return;
         tfNepr[13].setText(newPurpose);
      }
   }

   // обрезает текст по первой найденной метке
   private String cutAtFirst(String text, String[] markers) {
      // Markers are tried in array order, not by position in the text, and the text is lower-cased
      // only for the search, so markers must be lower case. Example: "Payment FOR goods" with
      // marker "for" is cut at index 8 to "Payment ".
      for(String marker : markers) {
         int index = text.toLowerCase().indexOf(marker);
         if(index != -1)
            return text.substring(0, index);
      }
      return text;
   }

   // назначение платежа без прежней записи о НДС
   private String purposeWithoutNds(String purpose) {
      // The whole purpose is lower-cased and one marker is replaced by another, so the cuts below
      // only need the replaced form. Each cut drops the first matching phrase and everything after
      // it.
      String result = purpose.toLowerCase().replaceAll(" \u043d\u0434\u0441", " \u043f\u0434\u0432");
      result = cutAtFirst(result, new String[] {
            " \u0431\u0435\u0437 \u043f\u0434\u0432",
            "\u0431\u0435\u0437 \u043f\u0434\u0432",
            "\u0431\u0435\u0437 \u043d\u0434\u0441"});
      result = cutAtFirst(result, new String[] {
            " \u0443 \u0442.\u0447. \u043f\u0434\u0432 ",
            " \u0432 \u0442.\u0447. \u043f\u0434\u0432 ",
            " \u0432 \u0442\u043e\u043c\u0443 \u0447\u0438\u0441\u043b\u0456 \u043f\u0434\u0432 ",
            " \u0443 \u0442\u043e\u043c\u0443 \u0447\u0438\u0441\u043b\u0456 \u043f\u0434\u0432 ",
            "\u0432 \u0442.\u0447. \u043f\u0434\u0432 ",
            "\u0443 \u0442.\u0447. \u043f\u0434\u0432 ",
            "\u0432 \u0442\u043e\u043c\u0443 \u0447\u0438\u0441\u043b\u0456 \u043f\u0434\u0432 ",
            "\u0443 \u0442\u043e\u043c\u0443 \u0447\u0438\u0441\u043b\u0456 \u043f\u0434\u0432 ",
            " \u0443 \u0442\u043e\u043c\u0443 \u0447\u0438\u0441\u043bi \u043f\u0434\u0432",
            " \u0432 \u0442\u043e\u043c\u0443 \u0447\u0438\u0441\u043bi \u043f\u0434\u0432",
            "\u0443 \u0442\u043e\u043c\u0443 \u0447\u0438\u0441\u043bi \u043f\u0434\u0432",
            "\u0432 \u0442\u043e\u043c\u0443 \u0447\u0438\u0441\u043bi \u043f\u0434\u0432"});
      return result;
   }

   /**
    * Cuts off an earlier NDS phrase and appends the fixed suffix, shortening the purpose so the
    * total stays within 160 characters. Example: a 158-character purpose with an 8-character
    * suffix is cut to 152 characters before the suffix.
    */
   private void ProcComputeNoNDS() {
      String purpose = tfNepr[13].getText().toString().trim();
      purpose = cutAtFirst(purpose, new String[] {
            " \u0431\u0435\u0437 \u043f\u0434\u0432",
            "\u0431\u0435\u0437 \u043f\u0434\u0432",
            "\u0431\u0435\u0437 \u043d\u0434\u0441"});
      purpose = cutAtFirst(purpose, new String[] {
            "\u0443 \u0442.\u0447. \u043f\u0434\u0432",
            " \u0432 \u0442.\u0447. \u043f\u0434\u0432",
            "\u0432 \u0442\u043e\u043c\u0443 \u0447\u0438\u0441\u043b\u0456 \u043f\u0434\u0432",
            "\u0443 \u0442\u043e\u043c\u0443 \u0447\u0438\u0441\u043b\u0456 \u043f\u0434\u0432"});
      int suffixLength = " \u0431\u0435\u0437 \u041f\u0414\u0412".length();
      int purposeLength = purpose.length();
      int totalLength = suffixLength + purposeLength;
      String shortened = totalLength > 160 ? purpose.substring(0, purposeLength - (totalLength - 160)) : purpose;
      // The text is trimmed after the cut, so a space left before a cut phrase does not double the
      // space before the suffix.
      tfNepr[13].setText(shortened.trim() + " \u0431\u0435\u0437 \u041f\u0414\u0412");
   }

   private void setForNDS() {
      String purpose = tfNepr[13].getText().toString().trim().toUpperCase();
      // The two longer markers contain the shorter ones, so they are checked first. radio0 is
      // chosen only when a short marker appears, neither longer one does and there is no "*;"
      // prefix; every other case checks radio1. RadioGroup.check does not fire the buttons' click
      // listeners, so the purpose is not changed here.
      if(purpose.indexOf("\u0411\u0415\u0417 \u041f\u0414\u0412") == -1
            && purpose.indexOf("\u0411\u0415\u0417 \u041d\u0414\u0421") == -1 && !purpose.startsWith("*;")) {
         if(purpose.indexOf("\u041f\u0414\u0412") == -1 && purpose.indexOf("\u041d\u0414\u0421") == -1) {
            radioGr.check(R.id.radio1);
         } else {
            radioGr.check(R.id.radio0);
         }
      } else {
         radioGr.check(R.id.radio1);
      }
   }

   private void scrollToView(final View view) {
      // Posted so the scroll happens after layout. It scrolls to the view's top minus one and a
      // half heights, leaving room above; example: top 900 and height 100 scroll to 750.
      scrollView.post(new Runnable() {
         @Override
         public void run() {
            scrollView.scrollTo(0, view.getTop() - view.getHeight() - view.getHeight() / 2);
         }
      });
   }

   /**
    * Saves the form as a named template. doInBackground reloads the template list, then looks for
    * a name that matches ignoring case; if one matches it creates nothing and onPostExecute asks
    * whether to overwrite it.
    */
   private class CreatePaymentTemplateTask extends AsyncTask<String, Void, Boolean> {
      private ProgressDialog progressDialog;
      private int updateTemplatePosition;
      private boolean isTemplatesNamesMatch = false;
      private TemplateItem templateItem;

      CreatePaymentTemplateTask(TemplateItem templateItem) {
         this.templateItem = templateItem;
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         progressDialog = new ProgressDialog(NewPlatAct.this);
         progressDialog.setMessage(getString(R.string.сommunicating_wait));
         progressDialog.show();
      }

      @Override
      protected Boolean doInBackground(String... params) {
         try {
            // A Verr while loading the list or creating the template returns false, which shows
            // the error dialog; the list is read only after R_GetTemplateList succeeds.
            RQ.R_GetTemplateList(Id);
         } catch(Verr e) {
            return false;
         }
         for(int i = 0; i < UI.TL.TemplItemUser.size(); i++) {
            if(UI.TL.TemplItemUser.get(i).getName().equalsIgnoreCase(params[0])) {
               isTemplatesNamesMatch = true;
               updateTemplatePosition = i;
               break;
            }
         }
         if(!isTemplatesNamesMatch) {
            // A name not found is created with RQ.requestItem mode 0; UpdatePaymentTemplateTask
            // uses mode 1 for an overwrite.
            CategoryItem[] items = {templateItem};
            try {
               RQ.requestItem(items, 0, 0);
            } catch(Verr e) {
               return false;
            }
         }
         return true;
      }

      @Override
      protected void onPostExecute(Boolean result) {
         super.onPostExecute(result);
         progressDialog.dismiss();
         if(result) {
            if(isTemplatesNamesMatch) {
               new AlertDialog.Builder(NewPlatAct.this)
               .setMessage(R.string.template_with_name_already_exists)
               .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // The new item takes the matched template's id so the update replaces that
                     // entry.
                     templateItem.setId(UI.TL.TemplItemUser.get(updateTemplatePosition).getId());
                     new UpdatePaymentTemplateTask(templateItem).execute();
                  }
               })
               .setPositiveButton(R.string.no, null)
               .show();
            } else {
               new AlertDialog.Builder(NewPlatAct.this)
               .setMessage(R.string.template_successfully_saved)
               .setPositiveButton(R.string.ok, null)
               .show();
            }
         } else {
            new AlertDialog.Builder(NewPlatAct.this)
            .setMessage(R.string.error_while_saving_template)
            .setPositiveButton(R.string.ok, null)
            .show();
         }
      }
   }

   /**
    * Overwrites the template whose id was copied in by CreatePaymentTemplateTask; a Verr returns
    * false and shows the error dialog.
    */
   private class UpdatePaymentTemplateTask extends AsyncTask<Void, Void, Boolean> {
      private ProgressDialog progressDialog;
      private TemplateItem templateItem;

      UpdatePaymentTemplateTask(TemplateItem templateItem) {
         this.templateItem = templateItem;
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         progressDialog = new ProgressDialog(NewPlatAct.this);
         progressDialog.setMessage(getString(R.string.сommunicating_wait));
         progressDialog.show();
      }

      @Override
      protected Boolean doInBackground(Void... params) {
         try {
            CategoryItem[] items = {templateItem};
            RQ.requestItem(items, 1, 0);
         } catch(Verr e) {
            return false;
         }
         return true;
      }

      @Override
      protected void onPostExecute(Boolean result) {
         super.onPostExecute(result);
         progressDialog.dismiss();
         if(result) {
            new AlertDialog.Builder(NewPlatAct.this)
            .setMessage(R.string.template_successfully_saved)
            .setPositiveButton(R.string.ok, null)
            .show();
         } else {
            new AlertDialog.Builder(NewPlatAct.this)
            .setMessage(R.string.error_while_saving_template)
            .setPositiveButton(R.string.ok, null)
            .show();
         }
      }
   }

   /**
    * doInBackground asks for the progress dialog through publishProgress, so it is shown on the UI
    * thread, then runs the whole save on the background thread. The result is always null;
    * onPostExecute reads only errFlag.
    */
   class ExecuteTask extends AsyncTask<String, Void, Bitmap> {
      @Override
      protected Bitmap doInBackground(String... params) {
         publishProgress();
         saveNewDoc();
         return null;
      }

      @Override
      protected void onProgressUpdate(Void... values) {
         super.onProgressUpdate(values);
         showDialog(PROGRESS_DLG_ID);
      }

      @Override
      protected void onPostExecute(Bitmap result) {
         super.onPostExecute(result);
         dismissDialog(PROGRESS_DLG_ID);
         System.out.println("errFlag " + errFlag);
         // errFlag is cleared by savePayment before each save and by the Ok button of alertDialog.
         if(errFlag != 0) {
            switch(errFlag) {
            case 1:
            {
               // Each code below shows a message and, where one field is at fault, scrolls to it
               // and focuses it.
               alertDialog(getString(R.string.the_downloaded_signature_does_not_match_the_required_one), false);
               break;
            }
            case 2:
            {
               alertDialog(getString(R.string.no_signature_rights) + "!", false);
               break;
            }
            case 3:
            {
               alertDialog(getString(R.string.a_nonexistent_mfo_of_the_bank_was_entered), false);
               scrollToView(mfo);
               mfo.requestFocus();
               break;
            }
            case 4:
            {
               alertDialog(getString(R.string.not_all_fields_are_filled_in), false);
               scrollToView(emptyField);
               emptyField.requestFocus();
               break;
            }
            case 5:
            {
               alertDialog(getString(R.string.the_payment_is_assigned_to_itself), false);
               break;
            }
            case 6:
            {
               alertDialog(getString(R.string.the_purpose_of_the_payment_can_not_be_less_than_three_characters), false);
               scrollToView(nazPlat);
               nazPlat.requestFocus();
               break;
            }
            case 7:
            {
               alertDialog(getString(R.string.discrepancy_between_the_account_of_the_correspondent_and_the_mfo_of_the_bank), false);
               scrollToView(acct);
               acct.requestFocus();
               break;
            }
            case 8:
            {
               alertDialog(getString(R.string.error_in_the_egrpou_field), false);
               scrollToView(egr);
               egr.requestFocus();
               break;
            }
            case 9:
            {
               alertDialog(getString(R.string.a_zero_amount_is_entered), false);
               scrollToView((View) tfNepr[11].getParent());
               tfNepr[11].requestFocus();
               break;
            }
            case 10:
            {
               // An empty vegaError falls back to the generic failure message.
               if(vegaError != "") {
                  alertDialog(vegaError, false);
               } else {
                  alertDialog(getString(R.string.the_operation_is_not_completed_successfully), false);
               }
               break;
            }
            case 11:
            {
               alertDialog(getString(R.string.iban_not_valid), false);
               scrollToView(acct);
               acct.requestFocus();
               break;
            }
            }
         }
         if(errFlag == 0) {
            CustomToast.makeText(NewPlatAct.this, getString(R.string.payment_successfully_saved), Toast.LENGTH_LONG).show();
            // After a template-based payment the activity returns to the template list instead of
            // clearing the form.
            if(templateId != null) {
               templateId = null;
               perehod = "";
               onBackPressed();
            } else {
               // lastSignedDoc is set once a document has been signed. The form is then cleared for the
               // next payment, and the new number from SendPay is put into field 0.
               if(lastSignedDoc != null) {
                  tfNepr[0].setText(UI.A[cfg.getNumCurrentAcc()].Ndoc.trim());
                  tfNepr[6].setText("");
                  tfNepr[7].setText("");
                  tfNepr[8].setText("");
                  tfNepr[9].setText("");
                  tfNepr[10].setText("");
                  tfNepr[11].setText("");
                  tfNepr[12].setText("");
                  tfNepr[13].setText("");
               }
               // The form returns to the top with the correspondent account focused, ready for the
               // next payment.
               scrollView.fullScroll(View.FOCUS_UP);
               tfNepr[6].requestFocus();
            }
         }
      }

   }

   /**
    * Resolves the MFO in field 7 to a bank name in the background under the shared progress
    * dialog; "***" or "" means not found, and any other result is written to field 8.
    */
   class GetBankTask extends AsyncTask<String, Void, String> {

      @Override
      protected String doInBackground(String... params) {
         publishProgress();
         return BankName(tfNepr[7].getText().toString().trim());
      }

      @Override
      protected void onProgressUpdate(Void... values) {
         super.onProgressUpdate(values);
         showDialog(PROGRESS_DLG_ID);
      }

      @Override
      protected void onPostExecute(String result) {
         super.onPostExecute(result);
         dismissDialog(PROGRESS_DLG_ID);
         if("***".equals(result) || "".equals(result))
            alertDialog(getString(R.string.a_nonexistent_mfo_of_the_bank_was_entered), false);
         else
            tfNepr[8].setText(result);
      }
   }
}
