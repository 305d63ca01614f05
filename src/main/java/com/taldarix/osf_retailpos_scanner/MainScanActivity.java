/*
 * Keeps a list of scanned barcodes with quantities and sends them to a server whose url the user
 * sets. The add button starts an external scanner with request code 1, and onActivityResult merges
 * each returned code into the static LISTITEMS list, either raising a matching item's quantity or
 * appending a new item. The send button, or every scan when direct sending is on, runs
 * AsyncTaskRunner, which passes each item to Sendtoserver as an HTTP GET and removes the items the
 * server accepted. The url and the direct-sending flag are loaded from the activity's private
 * preferences in onCreate and saved by the setup dialog.
 */
package com.taldarix.osf_retailpos_scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainScanActivity extends Activity {

	private static final String SCAN_PACKAGE = "com.google.zxing.client.android";

	/**
	 * Static, so the list is shared by every instance of this activity and outlives a recreated
	 * screen within the same process.
	 */
	public static List<ScanItem> LISTITEMS=new ArrayList<ScanItem>();
	Button bsetup,badd,bsend,bdelete;
	ListView myview;
	/**
	 * Row index of the last list click, or -1 when no row is selected; the delete button checks
	 * for -1.
	 */
	protected int lastposclick;
	/**
	 * Created by AsyncTaskRunner.onPreExecute and read by its other callbacks and by onDestroy, so
	 * it is null until the first send.
	 */
	public ProgressDialog progress ;
	public AsyncTaskRunner runner ;
	Boolean directsending=false;
	String url="";
	
	/**
	 * The positive button opens a store search for the scanner package and only logs if no store
	 * app can handle it; the negative button just closes the dialog.
	 */
	private static AlertDialog showDownloadDialog(final Activity activity, CharSequence stringTitle ,
												  CharSequence stringMessage, CharSequence stringButtonYes, CharSequence stringButtonNo) {
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(activity);
		downloadDialog.setTitle(stringTitle);
		downloadDialog.setMessage(stringMessage);
		downloadDialog.setPositiveButton(stringButtonYes, new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialogInterface, int i) {
				Uri uri = Uri.parse("market://search?q=pname:" + SCAN_PACKAGE);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					// Hmm, market is not installed
					Log.w("onDownload", "Android Market is not installed; cannot install Barcode Scanner");
				}
			}
		});
		downloadDialog.setNegativeButton(stringButtonNo, new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialogInterface, int i) {
				// nothing...
			}
		});
		return downloadDialog.show();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the startActivityForResult call in the add button's listener.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String contents = data.getStringExtra("SCAN_RESULT");
				if (!contents.isEmpty()){
				Boolean found=false;
				// Matches by exact id, so scanning the same code three times gives one item with
				// qty 3 instead of three rows.
				for (int i=0;i< LISTITEMS.size();i++){
					if (LISTITEMS.get(i).id.contentEquals(contents)){
						LISTITEMS.get(i).qty=LISTITEMS.get(i).qty + 1;
						found=true;
						break;
					}
				}
				if (!found){
					// A new item starts with qty 1 and state 0.
					ScanItem item =new ScanItem();
					item.id=contents;
					LISTITEMS.add(item);
				}
				badd.playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
				// A direct send refreshes the list from onPostExecute, so refreshList is only
				// called here when nothing is sent.
				if (directsending){
					if (runner!=null){
						 runner=null;
					}
					runner= new AsyncTaskRunner();
					runner.execute();	
				}else{
					refreshList();	
				}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A send still running goes on without this screen, so its dialog is closed with it.
		if (progress!=null) progress.dismiss();
		super.onDestroy();
	}

	private void refreshList() {
		// The adapter gets a copy of LISTITEMS, so later changes to the list appear only after the
		// next call to this method.
		ArrayAdapter<ScanItem> adapter = new ArrayAdapter<ScanItem>(this,android.R.layout.simple_list_item_activated_1,android.R.id.text1,new ArrayList<ScanItem>(LISTITEMS));		
		myview.setAdapter(adapter);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_scan);
		
		if (getActionBar()!=null)
			getActionBar().hide();
		
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		url = sharedPref.getString("url", "");
		// The flag is stored as an int, where 1 means on and any other value means off.
		directsending= sharedPref.getInt("directsending", 0)==1;
				
		
		bsetup  = (Button) findViewById(R.id.bSetup);
		badd  = (Button) findViewById(R.id.badd);
		bdelete  = (Button) findViewById(R.id.bdelete);
		bsend  = (Button) findViewById(R.id.bsend);
		
		bdelete.setEnabled(false);
		// Adding and sending stay disabled until a url is set, and delete stays disabled until a
		// row is clicked.
		badd.setEnabled(!url.isEmpty());
		bsend.setEnabled(!url.isEmpty());
		
		myview=(ListView) findViewById(R.id.lvitems);
		myview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		myview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	lastposclick=position;
            	myview.setSelection(position);
            	bdelete.setEnabled(true);
            }
        });
		lastposclick=-1;	
		refreshList();
		
		
		bsetup.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MainScanActivity.this);
				builder.setTitle(getString(R.string.msgsetupurl));
				
				final LinearLayout inputlay = new LinearLayout(MainScanActivity.this);
				inputlay.setOrientation(LinearLayout.VERTICAL);

				final EditText input = new EditText(MainScanActivity.this);
				input.setText(url);
				inputlay.addView(input);
				final CheckBox inputbox = new CheckBox(MainScanActivity.this);
				inputbox.setText(getString(R.string.msgsetupsend));
				inputbox.setChecked(directsending);
				inputlay.addView(inputbox);
				
				input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

				builder.setView(inputlay);
				builder.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						url = input.getText().toString();
			            
						SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPref.edit();
						
						editor.putString("url", url);
						directsending=inputbox.isChecked();
						editor.putInt("directsending", directsending? 1:0);
						// commit writes the preferences before returning, and the screen state
						// below is then reset to match the new url.
						editor.commit();
						
						lastposclick=-1;
						bdelete.setEnabled(false);
						badd.setEnabled(!url.isEmpty());
						bsend.setEnabled(!url.isEmpty());
						refreshList();
					}
				});
				builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				builder.show();
				
			
		    }
			});
		bdelete.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if ((LISTITEMS.size()!=0) && (lastposclick!=-1)){
					v.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
					// Clamps a stale index after the list has shrunk: with 5 items and row 4
					// selected, a send that removes 2 leaves 3 items, so row 2 is used.
					if (lastposclick>=LISTITEMS.size()) lastposclick=LISTITEMS.size()-1;
					LISTITEMS.get(lastposclick).qty=LISTITEMS.get(lastposclick).qty-1;
					if (LISTITEMS.get(lastposclick).qty==0){
						LISTITEMS.remove(lastposclick);
						// Moves the selection to the previous row; removing row 0 leaves -1, which
						// blocks further deletes until another row is clicked.
						lastposclick--;
					}
				}
				refreshList();
		    }
			});
		
		bsend.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (runner!=null){
					runner=null;
				}
				// An AsyncTask can run only once, so each send makes a new runner.
				runner= new AsyncTaskRunner();
				runner.execute();
		    }
			});
		
		badd.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
					try {
						Intent intent = new Intent("com.google.zxing.client.android.SCAN");
						// Any installed app that handles this scan action is started; without one,
						// the catch below offers to download the scanner.
						startActivityForResult(intent, 1);
					} catch (ActivityNotFoundException anfe) {
						Log.e("onCreate", "Scanner Not Found", anfe);
						showDownloadDialog(MainScanActivity.this, "Scanner" ,"Download scanner?", getString(R.string.byes), getString(R.string.bno));
					}
					
			    }
				
			});
		
		// Shows the end-user licence agreement
        SimpleEula eula = new SimpleEula(this);
        eula.show();
	}
	

	/**
	 * One scanned code with its count and send state, shown in the list through toString.
	 */
	public static class ScanItem{
        public String id="";
        public int qty=1;
        public Integer state=0;// 0 nuovo, 1 in invio, 2 invio fallito

        public String toString(){
        	String myret="";
        	if (state==0){myret="+";}
        	if (state==1){myret="?";}
        	if (state==2){myret="#";}
        	// Padding with spaces and cutting to 10 characters aligns the ids: state 0, qty 3, id
        	// "ABC" gives "+ 3" padded to 10 characters, then ":ABC".
        	myret=myret + " " + Integer.toString(qty) + "                     ";
        	myret=myret.substring(0, 10);
        	myret=myret +  ":" +id;
            return  myret;
     }
    } 

	

	// Returns an empty string when the server accepted the item, otherwise the id
	private String Sendtoserver(String id, String qty) {
		HttpClient httpClient=new DefaultHttpClient();
		// With url "X", id "A B" and qty "2" the request is "X/?id=A%20B&qty=2", because
		// Uri.encode escapes the id while qty is used as given.
		String myurl=url +"/?id=" + Uri.encode(id) + "&qty=" + qty;
		try {
			HttpGet request= new HttpGet(myurl);
			HttpResponse response= httpClient.execute(request);
			// Only status 200 counts as accepted. Any other status or any error, such as a
			// malformed url, returns the id, so the caller keeps the item.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				id="";
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (RuntimeException e) {
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return(id);
	}
	
	 private class AsyncTaskRunner extends AsyncTask<String, String, String> {

		    private String resp="";
		    private int max,progress;

		    @Override
		    protected void onPreExecute() {
		       // Stored in the activity field so that doInBackground, the progress callback and
		       // onDestroy can reach the same dialog.
		       MainScanActivity.this.progress = ProgressDialog.show(MainScanActivity.this,
		    		   getString(R.string.msgsending), getString(R.string.msgwait), true);

		    }

		    @Override
		    protected void onProgressUpdate(String... text) {
		    	// progress holds the index of the item just sent, so the dialog is set to that
		    	// index plus one.
		    	MainScanActivity.this.progress.setProgress(progress + 1);

		    }

		    @Override
		    protected void onPostExecute(String result) {
		        // The returned string is not used; only the dialog and the list are updated.
		        MainScanActivity.this.progress.dismiss();
		        refreshList();
		    }
		    
		    @Override
		    protected String doInBackground(String... params) {
		        try {
		        	max=LISTITEMS.size();
		        	MainScanActivity.this.progress.setMax(max);
		        	progress=0;
		        	publishProgress("...");  
		        	String res="";
		        	// Walks the list from the end, so removing item i never shifts the lower
		        	// indices still waiting to be sent.
		        	for (int i=LISTITEMS.size()-1;i>-1;i--){
		        		// State 1 marks the item as being sent; state 2 below marks a failed send,
		        		// and the item stays in the list for the next try.
		        		LISTITEMS.get(i).state=1;
		        		res=Sendtoserver(LISTITEMS.get(i).id, Integer.toString(LISTITEMS.get(i).qty));
		        	    progress=i;
		        	    publishProgress("...");  
						if (res.isEmpty()){
							LISTITEMS.remove(i);
						} else {
							LISTITEMS.get(i).state=2;
						}
		        	}
		        	
		            resp="progressing...";
		        } catch (Exception e) {
		            e.printStackTrace();
		            // Any exception ends the loop early, and the items already removed stay
		            // removed.
		            resp = e.getMessage();
		        }
		        return resp;
		    }
		}
	 
}
