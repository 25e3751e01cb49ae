/*
 * Lets the user browse external storage from two root rows (the camera folder and the storage
 * root), tick jpg, png and bmp files across folders, collect them into a pending list, and upload
 * them to a server one after another. Worker threads build folder listings page by page and post
 * the rows to ListViewHandler, which changes the adapter on the looper thread. Upload results go
 * to MyHandler, which updates the row and starts the next upload, so uploads run one at a time.
 * Three int flags record the stage and decide what Back does. Successful uploads are recorded on
 * the MyApp application object.
 */
package com.pelvivo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.adapter.FileListViewAdapter;
import com.pelvivo.configer.ApplicationManager;
import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.Photo;
import com.pelvivo.tool.MyFileFilter;

import dalvik.system.VMRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenFileResource extends Activity{

	
	/**
	 * Directory currently listed. It is null while the two root rows are shown, and Back uses that
	 * to choose between going up a level and finishing.
	 */
	private File file = null;
	private MyHandler handler ;
	private ListViewHandler listviewHandler;
	private FileListViewAdapter adapter;
	/**
	 * Queue of row maps chosen for upload. The same map objects shown in folder listings are added
	 * by reference, so text and colour set when a row is queued show up in both places.
	 */
	private List<Map<String,Object>> imageList = new ArrayList<Map<String,Object>>();
	/**
	 * Stage flags: finishCheck_flag is 1 once checked images have been moved to the pending list,
	 * startUpload_flag is 1 while a batch uploads, and continueAdd_flag is 1 while browsing again
	 * to add more. Back handling tests them in that order.
	 */
	private int finishCheck_flag = 0;
	private int startUpload_flag = 0;
	private int continueAdd_flag = 0;
	private boolean isSelectAll = false;
	/**
	 * Paths already queued, kept beside imageList, so a file ticked on two visits to the same
	 * folder is queued only once.
	 */
	private List<String> imagePahtList = new ArrayList<String>();
	private ListView lvFileResources;
	private TextView tvSelectFile;
	/**
	 * Entries of the current directory as returned with MyFileFilter. LoadListViewByPage reads
	 * them in pages of ten, selected by pageIndex.
	 */
	private File[] files = new File[0];
	private ProgressDialog dialog = null;
	private int pageIndex = 0;
	private View footView = null;
	/**
	 * Position in imageList of the upload in progress. It is -1 before a batch, is incremented
	 * before each upload, and is set back to -1 when the batch completes.
	 */
	private int upLoadIndex = -1;
	/**
	 * Results of the current batch. MyHandler treats their sum reaching imageList.size() as
	 * completion.
	 */
	private int successCount = 0;
	private int failedCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_resource);
		ApplicationManager.runningContexts.add(OpenFileResource.this);
		try{
		 // Dalvik runtime tuning. The minimum heap is 4*1024*1536 = 6,291,456 bytes.
		 VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
		 VMRuntime.getRuntime().setMinimumHeapSize(4 * 1024 * 1536);
		 ((MyApp)getApplication()).successCount = 0;
		 ((MyApp)getApplication()).list = new ArrayList<Map<String,Object>>();
		 // Together with the MyApp resets just above, this makes each opening start with an empty
		 // batch and an empty result list.
		 imageList = new ArrayList<Map<String,Object>>();
		 file = null;
		 InstanceView();
		 InitView();		
		 SetViewListener();
		}catch(Exception e){
			// Any exception during setup shows a toast and closes the screen.
			Toast.makeText(OpenFileResource.this, "加载SD卡文件目录失败，请稍后再试", 1).show();
			finish();
		}
	}
	
	private void InstanceView(){
		lvFileResources = (ListView)findViewById(R.file_resource.lvFiles);
		tvSelectFile = (TextView)findViewById(R.file_resource.tvSelectFile);
	}
	
	@SuppressWarnings("deprecation")
	private void InitView(){
		// Both handlers are bound to the calling thread's looper, which is the main thread when
		// called from onCreate or from click handlers. Worker threads post to them so that all
		// view changes happen there.
		handler = new MyHandler(Looper.myLooper());
		listviewHandler = new ListViewHandler(Looper.myLooper());
		// Puts the screen back in its root state: both button bars hidden, select-all cleared, and
		// the title "文件管理", which ListViewHandler case 0 compares against.
		findViewById(R.file_resource.uploadLayout).setVisibility(View.GONE);
		findViewById(R.file_resource.checkedLayout).setVisibility(View.GONE);
		isSelectAll = false;
		tvSelectFile.setText("文件管理");
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			//封装了所有文件信息的Map集合
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			// A fresh adapter is built on every call, so returning to the root drops the rows of
			// the previous listing.
			adapter = new FileListViewAdapter(OpenFileResource.this,getLayoutInflater(),list);
			lvFileResources.setAdapter(adapter);		
			// Root rows get enableUpLoad View.GONE (8), so SelectAllImage never ticks them, and
			// FileType "root".
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image",BitmapFactory.decodeResource(getResources(), R.drawable.gallery));
			map.put("fileName", "相机目录");
			map.put("filePath",Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM");
			map.put("enableUpLoad", View.GONE);
			map.put("isChecked", false);
			map.put("textStr", "上传");
			map.put("textColor", 0xff2f2f2f);
			map.put("FileType", "root");
			map.put("visible", true);
			adapter.getAdapterData().add(map);
			adapter.notifyDataSetChanged();
			// The camera folder is created when it is missing, so clicking the first row lists a
			// directory that exists.
			File photoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM");
			if(!photoFile.exists())
				photoFile.mkdir();
			map = new HashMap<String, Object>();
			map.put("image",BitmapFactory.decodeResource(getResources(), R.drawable.sdcard));
			map.put("fileName", "SD卡");
			map.put("filePath",Environment.getExternalStorageDirectory().getAbsolutePath());
			map.put("enableUpLoad", View.GONE);
			map.put("isChecked", false);
			map.put("textStr", "上传");
			map.put("FileType", "root");
			map.put("textColor",0xff2f2f2f);
			map.put("visible", true);
			adapter.getAdapterData().add(map);
			adapter.notifyDataSetChanged();
		}
		else{
			// Without mounted external storage there is nothing to browse, so the screen shows a
			// toast and closes.
			Toast.makeText(OpenFileResource.this, "加载SD卡文件目录失败，请确认SD卡存在后再使用", 1).show();
			finish();
		}
	}
	
	private void SetViewListener(){
		lvFileResources.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				try{
					// A file row only toggles its tick. The field is then set to the file's parent
					// so that it still names the listed directory for Back.
					file = new File(adapter.getAdapterData().get(arg2).get("filePath").toString());
					if(null != file && file.isFile()){
						file = file.getParentFile();
						boolean isChecked = Boolean.parseBoolean(adapter.getAdapterData().get(arg2).get("isChecked").toString());
						adapter.getAdapterData().get(arg2).put("isChecked", !isChecked);
						adapter.notifyDataSetChanged();
					}else if(null != file){
						// Checked rows of the current listing are queued before the adapter is
						// replaced, so selections survive navigation between folders.
						AddImagesToWaitUpLoadImageList();
						pageIndex = 0;
						dialog = ProgressDialog.show(OpenFileResource.this, "", "正在加载文件夹下的所有图片...");
						dialog.show();
						listviewHandler = new ListViewHandler(Looper.myLooper());
						// Listing and thumbnail decoding run off the main thread. When the folder
						// has nothing to show, message 3 posts a toast and the current listing
						// stays on screen.
						new Thread(){
							public void run() {
								if(ExistImageOrDir(file))
									LoadListView(file);
								else{
									Message message = listviewHandler.obtainMessage(3, "当前文件夹下没有任何图片文件，请重新选择一个文件夹");
									listviewHandler.sendMessage(message);
								}
								// The dialog is dismissed once page 0 has been built and its
								// messages posted; some rows may still be waiting in the handler
								// queue.
								if(null != dialog){
									dialog.dismiss();
									dialog = null;
								}
							};
						}.start();						
					}else{
						Toast.makeText(OpenFileResource.this, "当前文件夹下没有任何图片文件，请重新选择一个文件夹", 1).show();
					}
				}catch(Exception e){
					// Shows the exception text, for example when a row lacks the filePath key.
					Toast.makeText(OpenFileResource.this, e.getMessage(), 1).show();
				}
			}			
		});
		// Both callbacks are empty. Further pages load only through the footer button.
		lvFileResources.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				
				
			}
 		});
	}	
	
	//判断目录下是否有非空子目录或图片文件
    private boolean ExistImageOrDir(File file){
    	// Only direct children are checked, and the first match returns. The extension match is
    	// case-sensitive, so "a.JPG" does not count. A directory that cannot be listed, where
    	// listFiles returns null, gives false.
    	boolean isExist = false;
    	File[] files = file.listFiles();
    	if(null != files && files.length > 0){
    		for(File f : files){
    			if(isEmptyDirory(f)){
    				return true;
    			}
    			if(null != f && f.isFile() && f.getName().matches("^.*?\\.(jpg|png|bmp)$")){
    				return true;
    			}
    		}
    	}
    	return isExist;
    }
    
    //非空目录且不是相机目录时返回true
    public boolean isEmptyDirory(File f){
    	// The camera-folder test compares getPath with the storage directory plus "/DCIM". Because
    	// of that the camera folder never appears as a folder row inside the storage-root listing,
    	// even when it has files.
    	if(null != f){
    		if(f.isDirectory()){
    			if(null != f.list() && f.list().length > 0){
    				if(!(f.getPath().equals(Environment.getExternalStorageDirectory() + "/DCIM"))){
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }
    
    
	private void LoadListView(File p_file){

		// Runs on a worker thread and queues, in order: remove the old footer (7), set the title
		// to the folder name (0), install a fresh adapter with a footer (8) or without one (1),
		// then page 0 rows (2). A single handler processes these first in, first out, so the new
		// adapter is in place before any row arrives.
		if(1 <= lvFileResources.getFooterViewsCount()){
			Message message = listviewHandler.obtainMessage(7, "");
			listviewHandler.sendMessage(message);
		}
		this.isSelectAll = false;		
		files = file.listFiles(new MyFileFilter());
		Message message = listviewHandler.obtainMessage(0, file.getName());
		listviewHandler.sendMessage(message);
		// The footer appears from ten entries upward. With exactly 10, "more" moves to page 1
		// (indices 10 to 19), where endIdex 19 >= 9 removes the footer and no rows are added.
		if(null != files && files.length >= 10){
			message = listviewHandler.obtainMessage(8, "");
			listviewHandler.sendMessage(message);
		}else{
			message = listviewHandler.obtainMessage(1, "");
			listviewHandler.sendMessage(message);
		}
		LoadListViewByPage();		
	}
	
	
	private void LoadListViewByPage(){
			// Page n covers indices n*10 to n*10+9; for example, page 1 covers 10 to 19.
			int endIdex = (pageIndex + 1)*10 - 1;
			Message message;
			// The footer is dropped once a later page reaches the last entry, e.g. 25 files with
			// pageIndex 2 gives endIdex 29 >= 24.
			if(endIdex >= files.length - 1 && pageIndex > 0){
				message = listviewHandler.obtainMessage(7, "");
				listviewHandler.sendMessage(message);
			}
			// The loop also stops at files.length. Entries that are neither non-empty folders nor
			// images are skipped, so a page can add fewer than ten rows.
			for(int i = pageIndex*10; i <= endIdex && i < files.length; i++){
				try{
					Map<String, Object> map = new HashMap<String, Object>();
					if(isEmptyDirory(files[i])){
						map.put("image", BitmapFactory.decodeResource(getResources(), R.drawable.folder));
						map.put("fileName", files[i].getName());
						map.put("filePath", files[i].getAbsolutePath());
						map.put("enableUpLoad", View.GONE);
						map.put("isChecked", false);
						map.put("textStr", "上传");
						map.put("FileType", "dir");
						map.put("textColor", 0xff2f2f2f);
						map.put("visible", true);
						message = listviewHandler.obtainMessage(2, map);
						listviewHandler.sendMessage(message);
					}                                     //支持图片格式：jpg,png,bmp
					else if(null != files[i] && files[i].isFile() && files[i].getName().matches("^.*?\\.(jpg|png|bmp)$")){
						// The thumbnail is decoded subsampled to a longest side near 100 pixels,
						// then scaled toward 60x60.
						map.put("image", ScaleImage(60,60,NewScaleImage(100, files[i].getAbsolutePath())));
						map.put("fileName", files[i].getName());
						map.put("filePath", files[i].getAbsolutePath());
						map.put("enableUpLoad", View.VISIBLE);
						map.put("isChecked", false);
						map.put("textStr", "上传");
						map.put("FileType", "file");
						map.put("textColor", 0xff2f2f2f);
						map.put("visible", true);
						message = listviewHandler.obtainMessage(2, map);
						listviewHandler.sendMessage(message);
					}
				}catch(Exception e){
					// Any exception ends the current page: its message is toasted, the dialog is
					// closed, and the remaining entries of the page are not added.
					message = listviewHandler.obtainMessage(3, e.getMessage());
					listviewHandler.sendMessage(message);
	 				if(null != dialog){
						dialog.dismiss();
						dialog = null;
					}
					break;
				}
			}
			
	}
	 
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Returning true when handled keeps the system from applying its default Back behaviour.
		boolean isHandler = false;    
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The paging state and footer are cleared and ticked rows are queued before any
			// navigation or dialog.
			pageIndex = 0;
			if(1 <= lvFileResources.getFooterViewsCount())
				lvFileResources.removeFooterView(footView);
			AddImagesToWaitUpLoadImageList();
			// Only when all three flags are 0 does Back navigate directly: up one level, or finish
			// when already at the root rows.
			if(finishCheck_flag == 0 && startUpload_flag == 0 && continueAdd_flag == 0){
				try{
					if(null != file){
						ReturnParentDir();
						isHandler = true;
					}else{						
						finish();
					}
				}catch(Exception e){
					Toast.makeText(OpenFileResource.this, e.getMessage(), 1).show();
				}
			}else if(finishCheck_flag == 1){
				WaitReturnParentDir();
				isHandler = true;
			}else if(startUpload_flag == 1){
				UpLoadReturnParentDir();
				isHandler = true;
			}else if(continueAdd_flag == 1){
				ContinueAddReturnParentDir();
				isHandler = true;
			}
		}
		return isHandler;
	}


	private void AddImagesToWaitUpLoadImageList(){
		// Scans only the rows of the current adapter and compares isChecked as the text "true".
		for(Map<String,Object> map : adapter.getAdapterData()){
			if(map.get("isChecked").toString().equals("true")){
				if(!imagePahtList.contains(map.get("filePath").toString())){
					map.put("textStr", "等待上传");
					map.put("textColor", 0xff945226);
					imageList.add(map);
					imagePahtList.add(map.get("filePath").toString());
				}
			}
		}
	}
	
	
	private void ReturnParentDir(){
		if(1 <= lvFileResources.getFooterViewsCount())
			lvFileResources.removeFooterView(footView);
		// At the camera folder or the storage root, Back returns to the two root rows; anywhere
		// else the parent is listed. Here LoadListView runs on the calling thread rather than on a
		// worker thread.
		if(!file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM") && !(file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()))){
			file = file.getParentFile();
			LoadListView(file);
		}else{
			InitView();
			// Clearing the directory after InitView makes the next Back finish the activity.
			this.file = null;
		}
	} 
	private void WaitReturnParentDir(){
		// Cancel keeps everything as it is. Confirm clears the flag and the queue, then closes the
		// screen.
		new AlertDialog.Builder(OpenFileResource.this)
		.setMessage("待上传图片列表中的图片尚未开始上传,确定要离开?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0,int arg1) {
                finishCheck_flag = 0;
                file = null;
                imageList = new ArrayList<Map<String,Object>>();
				OpenFileResource.this.finish();
			} })
		.setNegativeButton("取消", null)
		.show();	
	}
	private void UpLoadReturnParentDir(){
		// Same confirmation, shown while a batch is uploading.
		new AlertDialog.Builder(OpenFileResource.this)
		.setMessage("待上传图片列表中的图片正在上传,确定要离开?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0,
					int arg1) {
                startUpload_flag = 0;
                file = null;
                imageList = new ArrayList<Map<String,Object>>();
				OpenFileResource.this.finish();
			} })
		.setNegativeButton("取消", null)
		.show();
	}
	/**
	 * Works like ReturnParentDir, but at the root it keeps continueAdd_flag at 1, so later Back
	 * presses keep coming here. With no directory set, it finishes.
	 */
	private void ContinueAddReturnParentDir(){
		try{
		if(null != file){
			if(!file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM") && !(file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()))){
				file = file.getParentFile();
				LoadListView(file);
			}else{
				continueAdd_flag = 1;
		        finishCheck_flag = 0;
		        startUpload_flag = 0;
		        file = null;
				InitView();
			}
		}else{						
			finish();
		}
		}catch(Exception e){
			Toast.makeText(OpenFileResource.this, e.getMessage(), 1).show();
		}
	}
	
	/**
	 * Button counterpart of the Back key path in onKeyDown, with the same flag order.
	 */
	public void BackToParentDir(View v){
		pageIndex = 0;
		AddImagesToWaitUpLoadImageList();
		if(finishCheck_flag == 0 && startUpload_flag == 0 && continueAdd_flag == 0){
			try{
				if(null != file){
					ReturnParentDir();
				}else{						
					finish();
				}
			}catch(Exception e){
				Toast.makeText(OpenFileResource.this, e.getMessage(), 1).show();
			}
		}else if(finishCheck_flag == 1){
			WaitReturnParentDir();
		}else if(startUpload_flag == 1){
			UpLoadReturnParentDir();
		}else if(continueAdd_flag == 1){
			ContinueAddReturnParentDir();
		}
	}
	
	
	/**
	 * enableUpLoad holds a View visibility constant. VISIBLE is 0, so only image rows are ticked;
	 * folder and root rows hold GONE (8).
	 */
	public void SelectAllImage(){
		
		for(Map<String, Object> map : adapter.getAdapterData()){
		if(Integer.parseInt(map.get("enableUpLoad").toString()) == 0){
		//当前项的isChecked属性
		map.put("isChecked", true);
		//动态刷新当前ListView
		adapter.notifyDataSetChanged();
		} 
		}
	}
	
	public void DisSelectAllImage(View v){
		// Toggles between select-all and clear-all. InitView and LoadListView reset isSelectAll to
		// false, so the first press in a new listing selects.
		if(!isSelectAll){
			isSelectAll = true;
			SelectAllImage();
		}else{
			isSelectAll = false;
	        for(Map<String, Object> map : adapter.getAdapterData()){
	        	if(Integer.parseInt(map.get("enableUpLoad").toString()) == 0){
	        		//当前项的isChecked属性
	        		map.put("isChecked", false);
	        		//动态刷新当前ListView
	        		adapter.notifyDataSetChanged();
	        	} 
	        }
		}
	}
	
	public void AddSelectImage(View v){
		// The footer is removed because the list is about to switch to the pending queue.
		if(1 <= lvFileResources.getFooterViewsCount())
			lvFileResources.removeFooterView(footView);
		AddCheckedImage();
	}
	
	private void AddCheckedImage(){
		AddImagesToWaitUpLoadImageList();
		// finishCheck_flag 1 makes Back ask before leaving, and message 4 switches the list to the
		// queue.
		if(imageList.size() > 0){
		finishCheck_flag = 1;
		handler = new MyHandler(Looper.myLooper());
		Message message = handler.obtainMessage(4,"");
		handler.sendMessage(message);
		}
		else{
			Toast.makeText(OpenFileResource.this, "你没有选择任何上传的图片", 1).show();
		}
	}
	
	public void UpLoadCheckedImages(View v){
		if(imageList.isEmpty()){
			Toast.makeText(OpenFileResource.this, "你没有选择任何上传的图片", 1).show();
			return;
		}
		// Message 3 disables the add and upload buttons. Only the first upload is started here;
		// MyHandler starts each later one after the previous result arrives.
		continueAdd_flag = 0;
		handler = new MyHandler(Looper.myLooper());
		Message message = handler.obtainMessage(3,"");
		handler.sendMessage(message);
		startUpload_flag = 1;
		finishCheck_flag = 0;
		UpLoadImageByIndex();
	}
	
	private void UpLoadImageByIndex(){
		// The incremented index is copied into a final local for the worker thread. fileName is
		// the part of the path after the last "/".
		upLoadIndex += 1;
		final int index = upLoadIndex;
		final String imagePath = imageList.get(upLoadIndex).get("filePath").toString();
		final String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
		File file = new File(imagePath);
		// The 4 MB limit (4,194,304 bytes) applies to the original file size. Larger files get a
		// failure result without any network call.
		if(file.length() > (1024*1024*4)){							
			Message msg =  handler.obtainMessage(0, "超过4M");
			msg.arg1 = index;
			handler.sendMessage(msg);
		}else{
		try{
			new Thread(){
				public void run() {
					Message msg = new Message();
					msg.arg1 = index;					
					byte[] b;
					try{
						// The server is asked first; a file it already has is reported as a
						// failure and counted in failedCount.
						if(!CheckImageExists(fileName,index)){
							msg =  handler.obtainMessage(2, "正在上传");
							msg.arg1 = index;
							handler.sendMessage(msg);						
							try{
								// The bytes sent come from a decode subsampled to a longest side
								// near 375 pixels. For 3000x4000, 4000/375 = 10.67 gives a factor
								// of 10. When decoding returns null, compress throws and is
								// reported as an upload exception.
								b = Bitmap2Bytes(NewScaleImage(375, imagePath));
								if(null != b && b.length > 0){
									UpLoadImage(fileName,b,imagePath,index);
								}else{
									msg =  handler.obtainMessage(0, "上传异常");
									msg.arg1 = index;
									handler.sendMessage(msg);
								}
							}catch(Exception e){
								msg =  handler.obtainMessage(0, "上传异常");
								msg.arg1 = index;
								handler.sendMessage(msg);
							}
						}else{
							msg =  handler.obtainMessage(0, "已存在");
							msg.arg1 = index;
							handler.sendMessage(msg);
						}
					}catch(UnsupportedEncodingException e){
						// An encoding error gives "上传异常". An IOException from the existence check,
						// which throws rather than catching, gives "网络中断".
						msg =  handler.obtainMessage(0, "上传异常");
						msg.arg1 = index;
						handler.sendMessage(msg);
					} catch (IOException e) {
						msg =  handler.obtainMessage(0, "网络中断");
						msg.arg1 = index;
						handler.sendMessage(msg);
					}				
				};
			}.start();
		}catch(Exception e){
			// Covers a failure while starting the worker thread.
			Message msg =  handler.obtainMessage(0, "上传失败");
			msg.arg1 = index;
			handler.sendMessage(msg);
		}
		}
	}
	
	private byte[] Bitmap2Bytes(Bitmap bm) throws Exception{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // JPEG at quality 50. These bytes follow the text header in UpLoadImage's request body.
	    bm.compress(Bitmap.CompressFormat.JPEG, 50, baos);
	    return baos.toByteArray();
	}
		
	private Bitmap ScaleImage(int new_width,int new_height,Bitmap bitmapSource){   
	    Bitmap  scaleBitmap= null;
	    if(null != bitmapSource){
	    int old_width=bitmapSource.getWidth();   
	    int old_height=bitmapSource.getHeight();   
	    float scale_w=0;
	    float scale_h=0;
	    // Example: 400x300 toward 60x60 gives scale_w 0.15 and scale_h 0.2, so 60x60 with the
	    // aspect ratio not kept.
	    if(old_width>new_width)
	    	scale_w=((float)new_width)/old_width;
	    if(old_height>new_height)
	    	scale_h=((float)new_height)/old_height;
	    else
	    	scale_h=1;
	    if(scale_w>0 || scale_h>0){
		    Matrix matrix = new Matrix();   
		    matrix.postScale(scale_w,scale_h);   
		    try{
		    	scaleBitmap = Bitmap.createBitmap(bitmapSource, 0, 0, old_width, old_height,matrix, true);   
		    }catch(Exception e){
		    }
	    }}
	    // When no scaled bitmap results, whether from a null source or from an exception swallowed
	    // above, the source is returned unchanged, and a null source gives null.
	    if(null == scaleBitmap)
	    	scaleBitmap = bitmapSource;
	    return scaleBitmap;   
	}
	
	private Bitmap NewScaleImage(int new_height,String imagePath){
		  BitmapFactory.Options options = new BitmapFactory.Options();     //既然只是获取大小：inJustDecodeBounds就设为true     
		  // The first pass reads only the dimensions. The factor is the longest side divided by
		  // new_height, truncated, with a minimum of 1. For example, 1600x1200 at 100 gives 16; if
		  // the bounds cannot be read, the size is -1, giving 0 and then 1.
		  options.inJustDecodeBounds = true;     
		  BitmapFactory.decodeFile(imagePath, options);         //这时候options应该就可以得到一部分参数值     //先计算inSampleSize，再释放options     
		  options.inJustDecodeBounds = false;    
		  int be;
		  if(options.outWidth > options.outHeight)
			  be = (int)((float)options.outWidth/new_height);
		  else
		      be = (int)((float)options.outHeight/new_height);     
		  if (be <= 0) {      
			  be = 1;     
		  } 
		  options.inSampleSize = be;
		//这里按采样率加载图片
		  return BitmapFactory.decodeFile(imagePath, options);
	}
	
	public void PauseUpLoadCheckedImages(View v){
		
	}
	
	public void UpLoadImage(String fileName,byte[] b,String filePath,int index){
		HttpURLConnection connection = null;
		int repeatConnection = 0;
		int responseCode = -1;
		// The body is a UTF-8 header followed directly by the JPEG bytes. With an imagePath extra
		// of "a/" and file "p.jpg", the header is "a/p.jpg|". The target URL is the urlStr extra.
		String imagePath = getIntent().getStringExtra("imagePath") + fileName + "|";
		// One attempt: every outcome, a non-200 reply included, sends the row's result.
		while(responseCode == -1 && repeatConnection < 3){
		repeatConnection++;
		try{
			URL url = new URL(getIntent().getStringExtra("urlStr"));
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.connect();
			OutputStream os = connection.getOutputStream();
			os.write(imagePath.getBytes("utf-8"));
			os.write(b);
			os.flush();
			os.close();
			// A non-200 status is reported as a failure and ends the loop.
			responseCode = connection.getResponseCode();
			if(responseCode != 200){
				Message msg = handler.obtainMessage(0, "上传失败");
				msg.arg1 = index;
				handler.sendMessage(msg);
				break;
			}
			//得到响应流
			InputStream ris = connection.getInputStream();
			// A single read of at most 10240 bytes is taken and then trimmed.
			byte[] rbytes  = new byte[1024*10];
			ris.read(rbytes);
			ris.close();
			String result = new String(rbytes,"utf-8").trim();
			// Keeps the text between the first "{" and the first "}", so "{12&abc}" becomes
			// "12&abc". When either brace is missing, any braces are simply stripped.
			if(result.contains("{") && result.contains("}"))
				result = result.substring(result.indexOf("{") + 1,result.indexOf("}"));
			else
				result = result.replace("{", "").replace("}", "");
			if(result.trim().length() > 0){
			    // Set while MyApp's successCount is still 0, meaning on the first non-empty reply
			    // since this screen opened.
			    if(((MyApp)getApplication()).successCount == 0)
			        ((MyApp)getApplication()).first_photo_file = fileName;
			    // A reply containing "&" counts as success. The part before "&" is parsed as an
			    // int and the part after it is passed to Photo, stored in MyApp.list with the
			    // row's path. Any other reply text is shown as the row's failure text.
			    if(result.contains("&")){
				    Message msg = handler.obtainMessage(1, "上传成功");
				    msg.arg1 = index;
				    handler.sendMessage(msg);
			    	Map<String,Object> map = new HashMap<String,Object>();
			    	map.put("filePath", adapter.getAdapterData().get(index).get("filePath").toString());
			    	map.put("photo", new Photo(Integer.parseInt(result.split("\\&")[0]),fileName,result.split("\\&")[1]));
			    	((MyApp)getApplication()).list.add(map);
			    	((MyApp)getApplication()).successCount++;
			    }else{
			    	Message msg = handler.obtainMessage(0, result);
				    msg.arg1 = index;
				    handler.sendMessage(msg);
			    }
			}else{
			    Message msg = handler.obtainMessage(0, "上传失败");
			    msg.arg1 = index;
			    handler.sendMessage(msg);
			}
		} catch (MalformedURLException e) {
			// A malformed or missing urlStr and any I/O error are both reported as "网络中断".
			Message msg = handler.obtainMessage(0, "网络中断");
		    msg.arg1 = index;
		    handler.sendMessage(msg);
		} catch (IOException e) {
			Message msg = handler.obtainMessage(0, "网络中断");
		    msg.arg1 = index;
		    handler.sendMessage(msg);
		} finally {
			// The connection is released on every path, including early breaks.
			if(null != connection)
				connection.disconnect();
		}
		break;
		}
		if(repeatConnection >= 3){
			Message msg = handler.obtainMessage(0, "上传超时");
		    msg.arg1 = index;
		    handler.sendMessage(msg);
		}
	}
	
	//向服务器查询该图片是否已存在
	public boolean CheckImageExists(String fileName,int index) throws UnsupportedEncodingException, IOException{
		// Posts the text "imageExists&userId&fileName&dirName" to baseUrlStr plus
		// "LoadImageServlet". It makes up to 3 attempts and retries only on a non-200 status.
		// After three such statuses it returns false, so the upload goes ahead.
		boolean isExists = false;
		HttpURLConnection connection;
		int repeatConnection = 0;
		int responseCode = -1;
		BaseUrl bu = new BaseUrl();
		while(repeatConnection < 3 && responseCode == -1){
			repeatConnection++;
				URL url = new URL(bu.baseUrlStr+"LoadImageServlet");
				connection = (HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();
				String data = "imageExists&"+((MyApp)getApplication()).getLoginUser().getUserId()+"&" + fileName + "&" + getIntent().getStringExtra("dirName");
				OutputStream os = connection.getOutputStream();
				os.write(data.getBytes("utf-8"));
				os.flush();
				os.close();
				responseCode = connection.getResponseCode();
				if(responseCode != 200)
					continue;
				InputStream is = connection.getInputStream();
				// Reads at most 1024 bytes; any reply containing "exists" counts as already
				// uploaded.
				byte[] b = new byte[1024];
				is.read(b);
				is.close();
				if(new String(b,"utf-8").trim().contains("exists"))
					isExists = true;					
				break;			
		}
		return isExists;
	}
	
	public void AddImages(View v){
		// A new batch after an earlier one clears the queue and counters. Adding more with
		// continueAdd_flag 1 keeps the queue.
		if((successCount + failedCount) > 0 && continueAdd_flag == 0){
			imageList = new ArrayList<Map<String,Object>>();
			imagePahtList = new ArrayList<String>();
			successCount = 0;
			failedCount = 0;
		}
		// Browsing then restarts from the root rows in the add-more stage.
		continueAdd_flag = 1;
        finishCheck_flag = 0;
        startUpload_flag = 0;
        file = null;
		InitView();	
	}
	
	private void AddFootView(){
		// Each click of the footer button loads the next page on a worker thread behind a progress
		// dialog.
		footView = getLayoutInflater().inflate(R.layout.foot_view, null);
		Button btnMore = ((Button)footView.findViewById(R.foot_view_id.btnMore));
		btnMore.setText("查看更多图片");
		btnMore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				pageIndex++;
				dialog = ProgressDialog.show(OpenFileResource.this, "", "正在加载更多图片...") ;
				dialog.show();
				new Thread(){
					public void run() {
						LoadListViewByPage();
						if(null != dialog)
							dialog.dismiss();
					};
				}.start();				
			}
		});
		lvFileResources.addFooterView(footView);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
			// The profile entry is offered only when the logged-in user id is above 0.
			if(((MyApp)getApplication()).getLoginUser().getUserId() > 0){
			menu.add(0,1,0,"个人资料").setIcon(getResources().getDrawable(R.drawable.own));
			}
		  	menu.add(0,2,0,"系统设置").setIcon(getResources().getDrawable(R.drawable.system_set));
			menu.add(0,3,0,"切换账号").setIcon(getResources().getDrawable(R.drawable.switch_user_login));
		    menu.add(0,4,0,"退出程序").setIcon(getResources().getDrawable(R.drawable.exit_system));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
	    case 1:
	    	//个人资料
	    	((MyApp)getApplication()).setViewUser(null);
	    	// Each of items 1 to 3 shows a progress dialog, starts the target activity from a
	    	// short worker thread, then dismisses the dialog.
	    	final ProgressDialog dialog = ProgressDialog.show(OpenFileResource.this, "", "正在加载个人资料...") ;
	    	dialog.show();
	    	new Thread(){
	    		public void run() {
	    			OpenFileResource.this.startActivity(new Intent(OpenFileResource.this,PersonPage.class));
	    	    	dialog.dismiss();
	    		};
	    	}.start();
	    	break;
	    case 2:
	    	//系统设置
	    	final ProgressDialog s_dialog = ProgressDialog.show(OpenFileResource.this, "", "正在进入系统设置页面...") ;
	    	s_dialog.show();
	    	new Thread(){
	    		public void run() {
	    			OpenFileResource.this.startActivity(new Intent(OpenFileResource.this,SystemSetManager.class));
	    			s_dialog.dismiss();
	    		};
	    	}.start();
	    	
		    break;
	     case 3:
	    	 //切换账号
	    	 final ProgressDialog p_dialog = ProgressDialog.show(OpenFileResource.this, "", "正在切换账号重新登录...") ;
		     p_dialog.show();
	    	 new Thread(){
	    		public void run() {
	    			OpenFileResource.this.startActivity(new Intent(OpenFileResource.this,Login.class));
	    			ApplicationManager.RemoveListener();
	    			ApplicationManager.ExitSystem();
	    			p_dialog.dismiss();
	    			OpenFileResource.this.finish();
	    		};
	    	}.start();
	    	break;
	     case 4: 
	    	 //退出程序
	    	 new AlertDialog.Builder(OpenFileResource.this)
	 		 .setTitle("退出提示").setMessage("确定要退出应用程序?")
	 		 .setPositiveButton("退出程序", new DialogInterface.OnClickListener() {
	 			public void onClick(DialogInterface arg0, int arg1) {
	 				try{
	 					ApplicationManager.RemoveListener();
	 			    	ApplicationManager.ExitSystem();
	 				}catch(Exception e){
	 					OpenFileResource.this.finish();
	 				}
	 			} })
	 		 .setNegativeButton("继续使用", null)
	 		 .show();
	    	 break;
		}
		return super.onOptionsItemSelected(item);
	}



	public class ListViewHandler extends Handler{
		
		public ListViewHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message message){
		
			super.handleMessage(message);
			// Messages whose obj is null are ignored, which is why senders pass "" for messages
			// without a payload.
			if(null != message && null != message.obj){
				
				switch(message.what){
				case 0:
					// The checked-row button bar is shown when leaving the root listing (the title
					// is still "文件管理") or when the new title is that text.
					if(tvSelectFile.getText().equals("文件管理") || message.obj.toString().equals("文件管理")){
						findViewById(R.file_resource.checkedLayout).setVisibility(View.VISIBLE);
					}
					tvSelectFile.setText(message.obj.toString());
					break;
				case 1:
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			        adapter = new FileListViewAdapter(OpenFileResource.this,getLayoutInflater(),list);	   
			        lvFileResources.setAdapter(adapter);
					break;
				case 2:	
					// Rows arrive one message at a time, so the list grows while thumbnails are
					// still being decoded.
					adapter.getAdapterData().add((Map<String,Object>)message.obj);
			        adapter.notifyDataSetChanged();
			        System.gc();
			        break;
				case 3:
					Toast.makeText(OpenFileResource.this, message.obj.toString(), 1).show();
					break;
				case 4:
					try{						
						// Cases 4 and 5 look up files at the same position as the adapter row.
						// Neither case refreshes the list; case 6 does.
						adapter.getAdapterData().get(message.arg1).put("visible", true);
						adapter.getAdapterData().get(message.arg1).put("image", NewScaleImage(100,files[message.arg1].getAbsolutePath()));
					}catch(Exception e){}
					break;
				case 5:
					try{	   			   	
						adapter.getAdapterData().get(message.arg1).put("visible", false);
						adapter.getAdapterData().get(message.arg1).put("image", null);
					}catch(Exception e){}
					break;
				case 6:
					try{	   			   	
						adapter.notifyDataSetChanged();
					}catch(Exception e){}
					break;
				case 7:
					lvFileResources.removeFooterView(footView);
					break;
				case 8:
					// The footer is added before setAdapter, an order that ListView before API 19
					// requires for footers to show.
					AddFootView();
			        List<Map<String, Object>> list2 = new ArrayList<Map<String, Object>>();
			        adapter = new FileListViewAdapter(OpenFileResource.this,getLayoutInflater(),list2);	   
			        lvFileResources.setAdapter(adapter);
				}
			}
		}
	}
	
	
	public class MyHandler extends Handler{
		
		public MyHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message message){
			super.handleMessage(message);
			if(null == message)
				return;
			switch(message.what){
			// Failure: counted, shown in red, and the next queued upload is started if one
			// remains. With 3 queued, the result for index 2 starts nothing further.
			case 0:
				failedCount++;
				adapter.getAdapterData().get(message.arg1).put("textStr", message.obj.toString());
				adapter.getAdapterData().get(message.arg1).put("textColor", 0xffff0000);
				adapter.notifyDataSetChanged();
				if(upLoadIndex < imageList.size() - 1)
				    UpLoadImageByIndex();
				break;
			// Success: counted, shown in grey, and the chain continues the same way.
			case 1:
				successCount++;
				adapter.getAdapterData().get(message.arg1).put("textStr", message.obj.toString());
				adapter.getAdapterData().get(message.arg1).put("textColor", 0xff808080);
				adapter.notifyDataSetChanged();
				if(upLoadIndex < imageList.size() - 1)
				    UpLoadImageByIndex();
				break;
			// In-progress status shown in green; it does not start anything.
			case 2:
				adapter.getAdapterData().get(message.arg1).put("textStr", message.obj.toString());
				adapter.getAdapterData().get(message.arg1).put("textColor", 0xff00b700);
				adapter.notifyDataSetChanged();
				break;
			case 3:				
				findViewById(R.file_resource.btnAddImages).setEnabled(false);
				findViewById(R.file_resource.btnAddImages).setBackgroundResource(R.drawable.haved);
				findViewById(R.file_resource.btnUpload).setEnabled(false);
				findViewById(R.file_resource.btnUpload).setBackgroundResource(R.drawable.haved);
				break;
			case 4:
				findViewById(R.file_resource.uploadLayout).setVisibility(View.VISIBLE);
				findViewById(R.file_resource.checkedLayout).setVisibility(View.GONE);
				findViewById(R.file_resource.btnAddImages).setEnabled(true);
				findViewById(R.file_resource.btnAddImages).setBackgroundResource(R.drawable.app_act_bg);
				findViewById(R.file_resource.btnUpload).setEnabled(true);
				findViewById(R.file_resource.btnUpload).setBackgroundResource(R.drawable.sign_in_act_bg);
				tvSelectFile.setText("等待上传的图片");
				// The list now shows the queue itself. Upload results address rows by queue index
				// through message.arg1.
				adapter = new FileListViewAdapter(OpenFileResource.this,getLayoutInflater(),imageList); 
				adapter.setIgnore(0);
		        lvFileResources.setAdapter(adapter);
				break;
			}
			System.gc();
			   //全部上传完之后
	     if((successCount + failedCount) == imageList.size()){
	    	 	upLoadIndex = -1;
    			((MyApp)getApplication()).registerId = getIntent().getStringExtra("dirName");
				Toast.makeText(OpenFileResource.this, "图片已全部上传", Toast.LENGTH_SHORT).show();
				tvSelectFile.setText("继续上传");
				OpenFileResource.this.isSelectAll = false;
				OpenFileResource.this.startUpload_flag = 0;
				OpenFileResource.this.finishCheck_flag = 0;
				OpenFileResource.this.findViewById(R.file_resource.uploadLayout).setVisibility(View.VISIBLE);
				OpenFileResource.this.findViewById(R.file_resource.btnAddImages).setEnabled(true);
				// Only adding stays enabled. The counters are not reset here; AddImages resets
				// them when the next batch begins.
				OpenFileResource.this.findViewById(R.file_resource.btnUpload).setEnabled(false);
				OpenFileResource.this.findViewById(R.file_resource.checkedLayout).setVisibility(View.GONE);
				OpenFileResource.this.findViewById(R.file_resource.btnAddImages).setBackgroundResource(R.drawable.app_act_bg);
				OpenFileResource.this.file = null;
	     }
	     System.gc();
		}
	}
	
	
}
