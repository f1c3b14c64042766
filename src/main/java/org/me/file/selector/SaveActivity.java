/*
 * Receives a shared stream or text through ACTION_SEND and saves it in a folder the user browses
 * to. onCreate builds the folder list and a name field prefilled with the formatted time. onResume
 * reads the intent into mSource, mUri and mText. The OK button joins the current folder, the typed
 * name and an extension chosen by mSource, then hands them to TaskManager. TaskManager copies or
 * writes in an AsyncTask behind a progress dialog, then shows a toast and finishes the activity.
 */
package org.me.file.selector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.me.file.selector.SelectorAdapter.AdapterCallback;
import org.me.file.templates.Mode;
import org.me.file.templates.Type;

public class SaveActivity extends Activity
	implements TextWatcher, OnScrollListener, OnClickListener, OnItemClickListener, OnItemLongClickListener, AdapterCallback{
	
	public static final String 
	TYPE = "type",	
	MODE = "mode",
	LIST = "list";
	
	/**
	 * Source kinds for mSource; its default 0 matches none of them, so OK does nothing until
	 * getData sets one.
	 */
	private static final int 
	IMAGE = 1,
	FILE = 2,
	TEXT = 3;
	 
	/**
	 * Stream types are matched exactly, while the text type is matched as a pattern.
	 */
	public static final String 
	FILE_MIME_TEXT = "text/*",
	FILE_MIME_FILE = "text/csv",
	FILE_MIME_IMAGE = "image/jpeg";
	
	public static final String 
	TEXT_EXT = ".txt",
	IMAGE_EXT = ".jpg",
	FILE_EXT = ".csv";
	
	/**
	 * Caps a name at 32 characters made of letters and digits.
	 */
	public static InputFilter[] FILTER = {new CustomFilter(32)};
	
  	public static final String EMPTY_STRING = ""; 
  	public static final String ASCII = "[^\\x00-\\x7F]";
	
	/**
	 * Written by scroll callbacks and read by the adapter through isScrolling.
	 */
	private volatile boolean isScrolling = false;
	
	/**
	 * Both fields are fixed, so fitsType always rejects plain files and a click replaces the single
	 * selection.
	 */
	private final Type mType = Type.FOLDER;
	private final Mode mMode = Mode.SUNGLE;

	private SelectorAdapter mAdapter;
	/**
	 * mPatch is both the folder shown and the folder a save goes to.
	 */
	private File mFile, mPatch;
	private Uri mUri;
	private String mText;
	private int mSource;

	private TaskManager mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_selector_list);
		
    	// Passing null makes getPatch fall back to the external storage root.
    	mPatch = PathManager.getPatch(null);
		
    	LinearLayout layout = (LinearLayout)findViewById(R.id.file_selector_top);
    	View form = getLayoutInflater().inflate(R.layout.file_selector_input_form, null);
    	layout.addView(form);
   
    	Button ok = (Button) findViewById(R.id.file_selector_button_ok);
    	ok.setOnClickListener(SaveActivity.this);
    
    	Button cancel = (Button) findViewById(R.id.file_selector_button_cancel);
    	cancel.setOnClickListener(SaveActivity.this);

    	EditText input = (EditText) findViewById(R.id.input);
    	input.setFilters(FILTER);
    	
    	input.setInputType(InputType.TYPE_CLASS_TEXT);
    	// The text is set before the watcher is added, so afterTextChanged does not run for it.
    	input.setText(formatDate(getResources(),System.currentTimeMillis()));
    	input.addTextChangedListener(SaveActivity.this);
    	
    	ListView listView = (ListView) findViewById(R.id.file_selector_list); 	
    	listView.setOnItemClickListener(SaveActivity.this);
    	listView.setOnItemLongClickListener(SaveActivity.this);
    	listView.setOnScrollListener(SaveActivity.this);
    	
    	// This activity is also the AdapterCallback the adapter queries for isScrolling.
    	mAdapter = new SelectorAdapter(SaveActivity.this, listView, SaveActivity.this, false);
    	mAdapter.setAdapter();
    	mAdapter.updateList(mPatch);
    	
    	
		// One TaskManager for the activity's life, so its buffer and running flag are shared by
		// every save.
		mTask = new TaskManager();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		// Rereads the same intent on every resume, so the source fields are set again each time.
		getData(intent);
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		File file;
		EditText input;
		Editable name;
		
		if(view.getId() == R.id.file_selector_button_ok){
		
			input = (EditText) findViewById(R.id.input);
			name = input.getText();
			
			switch (mSource) {
				case IMAGE:
					file = new File(mPatch,name.toString().concat(IMAGE_EXT));
					// runTask ignores the call while a task runs, so repeated taps start only one
					// write.
					mTask.runTask(mSource, mUri, file);
					break;
					
				case FILE:
					file = new File(mPatch,name.toString().concat(FILE_EXT));
					mTask.runTask(mSource, mUri, file);
					break;
					
				case TEXT:
					file = new File(mPatch,name.toString().concat(TEXT_EXT));
					mTask.runTask(mSource, mText, file);
					break;
					
			}
			
		}else if(view.getId() == R.id.file_selector_button_cancel){
			finish();
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> view, View item, int position, long id) {
		final File file = mAdapter.getItem(position);
		
		if(mType == Type.FILE){
			if(file.isFile()){
				mAdapter.setSelectionState(true);
			}else{
				mAdapter.setSelectionState(false);
			}
		}

		if(mAdapter.getSelectionState()){
			// Row 0 is never selected; since mType is FOLDER, fitsType rejects plain files, and
			// SUNGLE replaces the selection with the clicked folder.
			if(position > 0 && fitsType(file)){
				switch(mMode){
					case MULTI:
						mAdapter.addSelection(file);
						break;
					case SUNGLE:
						mAdapter.clearSelection();
						mAdapter.addSelection(file);
						break;
				}

			}
			// Leaves selection mode once nothing stays selected.
			if(mAdapter.emptySelection()){
				mAdapter.setSelectionState(false);
			}
		}else{
			if(file.isDirectory()){
				// Outside selection mode a folder click navigates; getPatch may redirect to the
				// storage root instead of the clicked folder.
				mPatch = PathManager.getPatch(file);
				mAdapter.updateList(mPatch);
				mAdapter.clearSelection();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final File file = mAdapter.getItem(position);
		
		if(position > 0 && fitsType(file)){
			if(mAdapter.getSelectionState()){
				mAdapter.setSelectionState(false);
				mAdapter.clearSelection();
			}else{
				mAdapter.setSelectionState(true);
				mAdapter.addSelection(file);
			}
		}
		
		return true;
	}

	/**
	 * A path that is neither a file nor a directory, such as one deleted meanwhile, passes.
	 */
	private boolean fitsType(File file){		
		if((file.isDirectory() && mType == Type.FILE) || (file.isFile() && mType == Type.FOLDER))	{
			return false;
		}else{
			return true;
		}
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch(scrollState){
            case OnScrollListener.SCROLL_STATE_FLING :
                isScrolling = true;
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            	isScrolling = true;
            	break;
            case OnScrollListener.SCROLL_STATE_IDLE:
                isScrolling = false;
                // Redraws the visible rows once scrolling stops, after isScrolling has turned
                // false for the adapter.
                mAdapter.getListView().invalidateViews();
                break;
        }   
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public boolean isScrolling(){
		return isScrolling;
	}
	
	/**
	 * Only ACTION_SEND with a type is read, and a stream takes precedence over text; any exception
	 * is logged and leaves mSource as it was.
	 */
	private void getData(Intent intent){
		try{
			String action = intent.getAction();
			String type = intent.getType();
			
			if(Intent.ACTION_SEND.equals(action) && type != null){
				if(intent.hasExtra(Intent.EXTRA_STREAM)){
					Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					mUri = uri;
					mFile = new File(uri.getPath());	
					// A stream whose path resolves inside this app's data directory is refused, so
					// mSource is not set and OK does nothing.
					if(isAppData(mFile)){
						mFile = null;
						return;
					}
					// Stream types other than CSV and JPEG leave mSource unset.
					if(type.equals(FILE_MIME_FILE)){ 
						mSource = FILE;
					}else if(type.equals(FILE_MIME_IMAGE)){
						mSource = IMAGE;
					}
				}else if(intent.hasExtra(Intent.EXTRA_TEXT)){
					mText = intent.getStringExtra(Intent.EXTRA_TEXT);
					// FILE_MIME_TEXT is a pattern, so text/plain and the like match it.
					if(ClipDescription.compareMimeTypes(type, FILE_MIME_TEXT)){
						mSource = TEXT;
					}
				}
			}

		}catch(Exception e){
			Log.d("Exception", "Wrong data "+e.getLocalizedMessage());
		}
	}
	
	/**
	 * Canonical paths resolve "..", so a path that climbs back into the data directory still
	 * matches. The separator suffix keeps a sibling such as base plus "2" from matching.
	 */
	private boolean isAppData(File file) throws IOException{
		final String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
		final String path = file.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
    	Button button = (Button) findViewById(R.id.file_selector_button_ok);
		// The OK button is enabled only while the name is non-empty.
		if(s.length() > 0){
			button.setEnabled(true);
		}else{
			button.setEnabled(false);
		}
	}
	
	/**
	 * Uses the default locale; the pattern resource is read as a localized pattern, not the
	 * standard one.
	 */
	public static String formatDate(Resources res, long date){
		final SimpleDateFormat format = new SimpleDateFormat();
		format.applyLocalizedPattern(res.getString(R.string.file_selector_datatime_format));
		return format.format(date);
	}
	
	public static class CustomFilter implements InputFilter{
		private int mMax;
		
		public CustomFilter(int max){
			mMax = max;
		}

		/**
		 * keep is the room left after the replaced span is removed. With 30 characters present and
		 * nothing replaced, keep is 2, so a valid "abc" is cut to "ab". Returning null accepts the
		 * input unchanged.
		 */
		@Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {	
			CharSequence result;
			
			int keep = mMax - (dest.length() - (dend - dstart)); 
			boolean valid = valid(source,start,end);
			
			// With no room left, all input is dropped.
			if (keep <= 0) {
				result = EMPTY_STRING;
			} else if(keep >= end - start && valid){
				result = null;
			} else if(!valid){
				// A single invalid character is dropped. Longer invalid input keeps the letters and
				// digits of its range, cut to keep.
				if(source.length() == 1) {result = EMPTY_STRING;}else{
					result = source.subSequence(start, end).toString().replaceAll("[^\\p{L}\\p{Nd}]", EMPTY_STRING);
					result = result.subSequence(0, Math.min(keep, result.length()));
				}
			} else{
				// Valid input that is too long keeps only its first keep characters.
				result = source.subSequence(start, start + keep);
			}
			
			return result;
	    }
		
		/**
		 * An empty range counts as valid, so deletions are accepted.
		 */
		private boolean valid(CharSequence source, int start, int end){
			for (int i = start; i < end; i++) {
				if(!Character.isLetterOrDigit(source.charAt(i))){
					return false; 
				}
			}
			return true;
		}
	}	
	
	/**
	 * mRunning allows one task at a time; it is reset in onPostExecute or onCancelled.
	 */
	public class TaskManager implements OnCancelListener{
		
		public static final int IO_BUFFER = 4096;
		public static final int STREAM_BUFFER = 8192;		
		
		private volatile boolean mRunning = false;
		/**
		 * Shared by every copy, which the single-task rule keeps to one user at a time.
		 */
		private final byte[] mBuffer= new byte[IO_BUFFER];
		private ProgressDialog mDialog;
		private Task mTask;
		
		public void runTask(int source, Object data, File dest){
			
			if(!mRunning){
				mRunning = true;
				mTask = new Task();
				mTask.execute(source, data, dest);
			}
			
		}
		
		public boolean isRunning(){
			return mRunning;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			if(mTask != null){
				mTask.cancel(true);
			}
		}
		
		/**
		 * Creates the dialog only when none exists; it can be cancelled, and cancelling goes to
		 * onCancel.
		 */
		private void showDialog(){
			if(mDialog == null){
				if(mDialog == null || mDialog.isShowing() == false){
					mDialog = new ProgressDialog(SaveActivity.this);
					mDialog.setIndeterminate(true);
					mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mDialog.setMessage(getString(R.string.file_selector_wait));
					mDialog.setCancelable(true);
					mDialog.setOnCancelListener(TaskManager.this);
					mDialog.show();
				}
			}
		}
		
		private void hideDialog(){
			if(mDialog != null){
				mDialog.dismiss();
				mDialog = null;
			}
		}
		
		/**
		 * FileWriter replaces any existing file with that name and writes in the platform's
		 * default charset; the finally block closes it even when append throws.
		 */
		private void writeFile(String source, File dest) throws IOException{
	    	FileWriter result = new FileWriter(dest);
	    	try{
	    	    result.append(source);    
	    	}finally{
	    		result.close();
	    	}
		}
		
		private void copyFile(AsyncTask<?, ?, ?> task, Uri surce, File dest) throws IOException{
			InputStream in = null;
			BufferedOutputStream out = null;			
			try{
				// The resolver opens content URIs, as most apps share, and file URIs alike.
				in = getContentResolver().openInputStream(surce);
				out = new BufferedOutputStream(new FileOutputStream(dest), STREAM_BUFFER);		
				int count = in.read(mBuffer);
				// Stops at end of stream, where read returns -1, or as soon as the task is
				// cancelled.
				while(count > 0 && !task.isCancelled()){	
					out.write(mBuffer, 0, count);
					count = in.read(mBuffer);
				}
				out.flush();
			}finally{
				if(out != null){
					out.close();
				}
				if(in != null){
					in.close();
				}
			}
		}
		
		/**
		 * Parameters arrive in runTask's order: an Integer source, the data as a Uri or String,
		 * then the destination File.
		 */
		private final class Task extends AsyncTask<Object, Object, Boolean>{
	    	
			@Override
			protected void onPreExecute() {
				showDialog();
			}
			
			@Override
			protected Boolean doInBackground(Object... params) {
				
				Boolean result = false;
				
				if(isCancelled()){
					// Returning null here is harmless: a cancelled task gets onCancelled, not
					// onPostExecute.
					return null;
				}
				
				try{
					
					int source = (Integer) params[0];
					File file = (File)params[2];
					
					switch (source) {
						case IMAGE:
							Uri image = (Uri)params[1];
							copyFile(Task.this, image, file);
							break;
						
						case FILE:
							Uri fl = (Uri)params[1];
							copyFile(Task.this, fl, file);
							break;
						case TEXT:
							String text = (String)params[1];
							writeFile(text, file);
							break;
					}
					
					// Reached only when no exception or error was thrown, so false means the save
					// failed.
					result = true;
					
				}catch(Exception e){
					Log.d("Exception", "Exception in Task ", e);
				}catch (OutOfMemoryError e){
					Log.d("Exception", "Out Of Memory Exception in Task ", e);
				}
				
				return result;
			}

			@Override
			protected void onCancelled() {
				// The cancel path clears the flag, closes the dialog and finishes without a toast.
				mRunning = false;
				hideDialog();
				finish();
			}
			
			@Override
			protected void onPostExecute(Boolean result){
				
				mRunning = false;
				// The application context lets the toast stay on screen after the activity
				// finishes below.
				Toast.makeText(SaveActivity.this.getApplicationContext(), 
						(result) ? R.string.file_selector_ok : R.string.file_selector_error, Toast.LENGTH_LONG).show();
				hideDialog();
				finish();
			}	
	    }
		
	}
	
}
