/*
 * Runs the launch-time update check for a Unity game: it verifies storage, unpacks bundled data on
 * first run, fetches a server list and then downloads and installs a new APK, downloads and
 * unpacks a data pack, or goes straight to the game activity. Long work runs on worker threads or
 * in download and extractor objects, which report back by posting numbered messages to mHandler.
 * mHandler runs on the thread that built the activity, so UI changes and the next step in the
 * chain happen there. Progress, extraction and error reports all pass through the same handler,
 * and each branch ends in StartUnity, an install, or a blocking error dialog.
 */
package com.cm.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.xmlpull.v1.XmlPullParserException;

public class UpdateActivity extends Activity  {
	/**
	 * Message codes for mSplash only; mHandler uses its own numbering, so the two sets may
	 * overlap.
	 */
	private static final int Splash_Fade 		= 0;
	private static final int Splash_Stop 		= 1;
	
	private UpdateConfig mConfig = new UpdateConfig();
	
	private StorageList mStorageList;
	
	/**
	 * Drives the splash fade and hands off to CheckUpdate once the fade thread posts Splash_Stop.
	 */
	Handler mSplash = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == Splash_Fade){
				ImageView iView = (ImageView)findViewById(GetResourceId("id","imageView1"));
				// A MULTIPLY filter with grey level arg1 scales the image brightness: 0 gives
				// black and 255 leaves it unchanged, so the rising values fade the image in.
				iView.setColorFilter(Color.rgb(msg.arg1, msg.arg1, msg.arg1), PorterDuff.Mode.MULTIPLY);
			}else if(msg.what == Splash_Stop){
		        CheckUpdate();
			}
        }
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
  
		Intent intent = getIntent();
		if(intent != null){
			// If a Unity activity is already running, this launch only forwards the incoming
			// intent to it and finishes, so the update check never runs a second time.
			if (UnityPlayer.currentActivity != null) { //mainthread running with unity activity
				Class<?> cls = UnityPlayerNativeActivity.class;
				try {
					// The named main activity is preferred when it can be loaded; otherwise the
					// intent falls back to UnityPlayerNativeActivity.
					cls = Class.forName("com.lk.sdk.MainActivity");
				} catch(ClassNotFoundException e) {
				}
	            intent.setClass(this, cls);
	            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            startActivity(intent);
		        Log.d("Unity", "---------wx callback UpdateActivity::onCreate-> intent" + intent);
	            finish();		// Kill this activity
				return;
			}else{
				Log.d("Unity","UnityPlayer.currentActivity==null");
			}
		}else{
			Log.d("Unity","intent == null");
		}
		
    	// requestWindowFeature must come before any content is set; setContentView first happens
    	// inside CheckUpdate below.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        					 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        mStorageList = new StorageList(this);
        
        CheckUpdate();
    }
    
    /**
     * The back press is consumed, so it cannot finish the activity while a step is in progress.
     */
    @Override
    public void onBackPressed() {
    	
    }
    
    /**
     * Resolves resources by name at runtime in this app's package instead of through generated R
     * constants; Android returns 0 when the name is not found.
     */
    int GetResourceId(String type,String name){
    	Resources localResources = getResources();
    	String pkgName = getPackageName();
    	return localResources.getIdentifier(name, type, pkgName);
    }
    
    /**
     * The fade lasts 256 steps of 10 ms, about 2.56 s, followed by a 2 s hold before Splash_Stop
     * triggers CheckUpdate.
     */
    void Splash(){
    	setContentView(GetResourceId("layout","activity_main"));
    	
        new Thread(new Runnable() {
        	public void run(){
        		for(int i=0;i<256;i++){
            		Message msg = new Message();
            		msg.what = Splash_Fade;
            		msg.arg1 = i;
            		mSplash.sendMessage(msg);

            		try {
    					Thread.sleep(10);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
            	}
        		
        		try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		
    			mSplash.sendEmptyMessage(Splash_Stop);
        	}
		}).start();
    }
  
    void CheckUpdate(){
    	// The update layout must be set before any of the text, progress and visibility helpers
    	// below, since they all look up views in it.
    	setContentView(GetResourceId("layout","activity_update"));
    	
    	if(!StorageList.IsMounted()){ 
            ShowCriticalError(GetResourceId("string","cm_storage_none"));
            return;
    	}
    	
    	// The threshold is 200 * 1024 * 1024 = 209,715,200 in whatever unit GetStorage returns; a
    	// value at or below it stops with a dialog.
    	if(StorageList.GetStorage() <= 200 * 1024 * 1024){
            ShowCriticalError(GetResourceId("string","cm_storage_limit"));
            return;
    	}
    	
    	// ReadVersionFromLocal decides the path: true means the bundled pack must first be copied
    	// and unpacked; false goes straight to the server list.
    	boolean need_extract = false;
    	try {
			need_extract = mConfig.ReadVersionFromLocal(this);
		}  catch(IOException ioe) { 
			VersionUtil.PrintStack(ioe.toString());
			ShowCriticalError(GetResourceId("string","cm_apk2sd_error"),0);
			return;
		} catch(PackageManager.NameNotFoundException nme) { 
			VersionUtil.PrintStack(nme.toString());
		}catch (UpdateApkException e) {
			ShowCriticalError(GetResourceId("string","cm_update_apk"));
			return;
		}
    	
    	if(need_extract){
    		ExtractApkToSD();
    	}else{
    		DownloadServerlist();
    	}
    	
    	// Runs right after the first async step has started, so the version label shows what
    	// ReadVersionFromLocal loaded.
    	SetVersionText(mConfig.GetVersion());
    }
    
    /**
     * On first run this removes the old version and copies the raw pack out of the APK on a worker
     * thread. It then posts 11 so the handler unzips it, or posts 10 if the copy fails.
     */
    void ExtractApkToSD(){
    	SetSplashText(GetResourceId("string","cm_first_run"));
    	
    	Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				mConfig.RemoveOldVersion();
				try {
		    		VersionUtil.ExtractToSD(UpdateActivity.this,mConfig.GetRawPakInApk(), mConfig.GetAssetPath());
				} catch (IOException e) {
					VersionUtil.PrintStack(e.toString());
					mHandler.sendEmptyMessage(10);
					return;
				} 
				
				mHandler.sendEmptyMessage(11);
			}
		});
    	
    	thread.start();
    }
    
    void SetTipText(int text_id){
    	TextView t = (TextView)findViewById(GetResourceId("id","textView1"));
    	if(t != null){
    		t.setText(text_id);
    	}
    }
    
    void SetVersionText(String version){
    	TextView t = (TextView)findViewById(GetResourceId("id","textView3"));
    	if(t != null){
    		t.setText(version);
    	}
    }
    
    void SetSplashText(int text_id){
    	TextView view = (TextView)findViewById(GetResourceId("id","textView2"));
    	view.setText(text_id);
    }
    
    /**
     * Used for network download progress; the label shows max divided by 1,000,000, so a max of
     * 52,000,000 shows as 52.0 in the cm_update_lable format.
     */
    void SetProgress(int now,int max){
    	ProgressBar bar = (ProgressBar)findViewById(GetResourceId("id","progressBar1"));
    	bar.setProgress(now);   
    	bar.setMax(max);
    	
    	TextView view = (TextView)findViewById(GetResourceId("id","textView1"));
    	
    	float len = (float)max / (1000 * 1000);
    	view.setText(String.format(this.getString(GetResourceId("string","cm_update_lable")), len));
    }
    
    void SetUnPakProgress(int now,int max){
    	ProgressBar bar = (ProgressBar)findViewById(GetResourceId("id","progressBar1"));
    	bar.setProgress(now);   
    	bar.setMax(max);
    	
    	TextView view = (TextView)findViewById(GetResourceId("id","textView1"));
    	view.setText(GetResourceId("string","cm_extractor_data"));
    }
    
    /**
     * Deletes the downloaded APK, then opens the named main activity, or UnityPlayerNativeActivity
     * when that class cannot be loaded.
     */
    void StartUnity(){
    	mConfig.RemoveApk();
    	
        try {
			Class<?> cls = Class.forName("com.lk.sdk.MainActivity");
			if(cls != null){
				StartActivity(cls);
			}
        } catch(ClassNotFoundException e) {
        	StartActivity(UnityPlayerNativeActivity.class);
        }
    }
    
    void StartActivity(Class<?> cls){
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The game activity receives the asset path under the "apkpath" extra; this activity
        // finishes so it is not left on the back stack.
        intent.putExtra("apkpath",mConfig.GetAssetPath());
        startActivity(intent);
        finish();
    }
    
    /**
     * true shows the progress text and bar and hides the splash view; false does the reverse.
     */
    void ShowTip(boolean is_show_tip){
    	int tip_visible = View.INVISIBLE;
    	int splash_visible = View.VISIBLE;
    	
    	if(is_show_tip){
    		tip_visible = View.VISIBLE;
    		splash_visible = View.INVISIBLE;
    	}
    	
    	View v = findViewById(GetResourceId("id","textView1"));
    	v.setVisibility(tip_visible);
    	
    	v = findViewById(GetResourceId("id","progressBar1"));
    	v.setVisibility(tip_visible);
    	
    	v = findViewById(GetResourceId("id","splash"));
    	v.setVisibility(splash_visible);
    }
    
    /**
     * The file list is read before unzipping because the per-file callbacks (message 6) append to
     * it. oper 1 marks this extraction as the update pack for case 7.
     */
    void UpzipUpdatePak() throws IOException{
    	mConfig.ReadFileList();
    	UnzipFile(mConfig.GetUpdatePak(),mConfig.GetRootPath(),1);
    }
    
    /**
     * Runs before an APK update. If bundle data exists, it copies the bundled assets with progress
     * reported as message 5 and saves the file list. It then downloads the APK with completion
     * code 4, which installs it.
     */
    void ExtractBundles(){
    	ShowTip(true);
    	
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
		    	if(UpdateConfig.HasBundleData(UpdateActivity.this)){
		    		mConfig.ReadFileList();
		    		try {
						VersionUtil.ExtractAssetToSD(UpdateActivity.this, mConfig.GetDataPath(), mConfig.GetFileList(), 
								new IExtractorCallback() {
									
									@Override
									public void ProgressFileCallback(String filename) {
									}
									
									@Override
									public void ProgressCallback(int now, int max) {
										Message msg = new Message();
										msg.what 	= 5;
										msg.arg1 	= now;
										msg.arg2 	= max;
										mHandler.sendMessage(msg);
									}
									
									@Override
									public void FinishCallback() {
									}
									
									@Override
									public void ErrorCallback(String msg) {
									}
								});
						// Saved only after every asset has been copied; on an IOException the
						// thread posts 10 and returns without downloading the APK.
						mConfig.SaveFileList();
					} catch (IOException e) {
			    		VersionUtil.PrintStack(e.toString());
			    		mHandler.sendEmptyMessage(10);
			    		return;
					}
		    	}
		    	
		    	DownloadPak(mConfig.GetUpdateApkUrl(),mConfig.GetUpdateApkPath(),4);
			}
		}).start();
    }
    
    /**
     * Collects the whole server list in memory and posts it to the handler as message 1; any
     * download error posts 9, which offers a retry.
     */
    void DownloadServerlist(){
    	SetSplashText(GetResourceId("string","cm_download_serverlist"));
    	
    	new WWWDownload(mConfig.GetServerlist(), new IDownloadCallback() {
    		// The cap is 4 * 1024 * 1024 = 4,194,304 bytes, allocated up front for each request.
    		final static int max_len = 4 * 1024 * 1024;
			ByteBuffer mBuffer = ByteBuffer.allocate(max_len);
			
			@Override
			public void ProgressCallback(int read_len,int size, long now_time,
					long start_time) {
			}
			
			@Override
			public void ErrorCallback(String url,String error) {
				VersionUtil.PrintStack(url + error);
				mHandler.sendEmptyMessage(9);
			}
			
			@Override
			public boolean ConnectCallback(WWWDownload down) {
				return true;
			}

			@Override
			public void DoneCallback(String url) {
				Message msg = new Message();
				msg.what = 1;
				// Only the bytes written so far, up to position(), are copied out; the rest of the
				// 4 MB backing array is left behind.
				byte[] bytes = new byte[mBuffer.position()];
				System.arraycopy(mBuffer.array(), 0, bytes, 0, mBuffer.position());
				msg.obj = bytes;
				mHandler.sendMessage(msg);
			}

			@Override
			public boolean ReadCallback(byte[] data, int len) {
				if(len > 0){
					// A chunk that would pass the cap is logged and not stored, but the read still
					// returns true, so the download goes on.
					if(mBuffer.position() + len > max_len){
						Log.e("Unity", "serverlist size over 4M");
					}else{
						mBuffer.put(data,0,len);
					}
				}
				return true;
			}
		});
    }
    
    void ShowNetError(){  
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);  
        dialog.setMessage(GetResourceId("string","cm_net_error"));     
        
        // Retry restarts from the server list download, whatever step failed.
        dialog.setPositiveButton(GetResourceId("string","cm_retry"),  
        		new DialogInterface.OnClickListener() {  
			            public void onClick(DialogInterface dialog, int whichButton) {  
					                dialog.dismiss(); 
					                DownloadServerlist();
							            }  
						        });
        
        dialog.setNegativeButton(GetResourceId("string","cm_exist"),  
        		new DialogInterface.OnClickListener() {  
			            public void onClick(DialogInterface dialog, int whichButton) {  
					                dialog.dismiss();  
					                android.os.Process.killProcess(android.os.Process.myPid());
							            }  
						        });  

        AlertDialog p_dialog = dialog.create();
        // Not cancelable, so only the two buttons close it; exit kills the whole process.
        p_dialog.setCancelable(false);
        p_dialog.show();
    }
    
    /**
     * Appends a step code to the message, for example "[error:7]" when copying from the APK
     * failed.
     */
    void ShowCriticalError(int msg,int error){  
		String text = this.getString(msg);
		text += "[error:" + error + "]";
		ShowCriticalError(text);
    }
    
    void ShowCriticalError(int msg){  
		String text = this.getString(msg);
		ShowCriticalError(text);
    }
    
    void ShowCriticalError(String msg){
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);  
        dialog.setMessage(msg);     
        dialog.setPositiveButton(GetResourceId("string","cm_exist"),  
        		new DialogInterface.OnClickListener() {  
			            public void onClick(DialogInterface dialog, int whichButton) {  
					                dialog.dismiss();  
					                android.os.Process.killProcess(android.os.Process.myPid());
							            }  
						        }); 


        AlertDialog p_dialog = dialog.create();
        p_dialog.setCancelable(false);
        p_dialog.show();
    }
    
    /**
     * Downloads into a resumable file. callback is the handler code posted on success: 3 unzips
     * the update pack and 4 installs the APK. Progress is posted as 2 and errors as 9.
     */
    void DownloadPak(String url,final String filename,final int callback){
    	ShowTip(true);
    	
    	new WWWDownload(url, new IDownloadCallback() {
    		ContinueFile mFile;
    		
			@Override
			public void ProgressCallback(int read_len,int size, long now_time,
					long start_time) {
				Message msg = new Message();
				msg.what 	= 2;
				msg.arg1 	= read_len;
				msg.arg2 	= size;
				mHandler.sendMessage(msg);
			}
			
			@Override
			public void ErrorCallback(String url,String error) {
				VersionUtil.PrintStack(url + error);
				mHandler.sendEmptyMessage(9);
			}
			
			@Override
			public boolean ConnectCallback(WWWDownload down) {
				// Opens the target file and resumes the request from its current position; returns
				// false if the file cannot be opened.
				boolean success = false;
				try {
					mFile = new ContinueFile(filename);
					down.SetContinue(mFile.GetPosition());
					success = true;
				} catch (Exception e) {
					VersionUtil.PrintStack(e.toString());
				}
				
				return success;
			}

			@Override
			public void DoneCallback(String url) {
				if(mFile != null){
					mFile.Succeed();
				}
				// Succeed is called on the file before the completion code is posted, so the
				// handler step that follows sees the finished download.
				mHandler.sendEmptyMessage(callback);
			}

			@Override
			public boolean ReadCallback(byte[] data, int len) {
				if(mFile != null){
					return mFile.WriteData(data, len);
				}
				return true;
			}
		});
    }
    
    /**
     * oper travels in arg1 of messages 6 and 7 so that case 7 can tell a first-run raw pack (0)
     * from an update pack (1).
     */
    void UnzipFile(String zip_file,String root_dir,final int oper){
    	new DataExtractor(zip_file,root_dir,new IExtractorCallback() {
			
			@Override
			public void ProgressCallback(int now, int max) {
				Message msg = new Message();
				msg.what 	= 5;
				msg.arg1 	= now;
				msg.arg2 	= max;
				mHandler.sendMessage(msg);
			}
			
			@Override
			public void ProgressFileCallback(String filename) {
				Message msg = new Message();
				msg.what 	= 6;
				msg.arg1 	= oper;
				msg.obj 	= filename;
				mHandler.sendMessage(msg);
			}
			
			@Override
			public void FinishCallback() {
				Message msg = new Message();
				msg.what 	= 7;
				msg.arg1 	= oper;
				mHandler.sendMessage(msg);
			}
			
			@Override
			public void ErrorCallback(String msg) {
				VersionUtil.PrintStack(msg);
				mHandler.sendEmptyMessage(8);
			}
		});
    }

	/**
	 * Runs the state machine: each case handles one result from a worker or downloader and starts
	 * the next step.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:{	// server list downloaded
		    	try {
		    		mConfig.ParseServerList((byte[])msg.obj);
		    		// An APK update takes priority over a data update; a file already at the APK
		    		// path is installed directly without downloading again.
		    		if(mConfig.NeedUpdateApk()){
		    			if(ContinueFile.Exist(mConfig.GetUpdateApkPath())){
		    				VersionUtil.InstallApk(mConfig.GetUpdateApkPath(),UpdateActivity.this);
		    			}else{
			    			ExtractBundles();
		    			}
		    		}else if(mConfig.NeedUpdate()){
		    			ShowTip(false);
			    		// A pack already at the update path is unzipped straight away instead of
			    		// being downloaded again.
			    		if(ContinueFile.Exist(mConfig.GetUpdatePak())){
			    			UpzipUpdatePak();
			    		}else{
			    			DownloadPak(mConfig.GetUpdatePakUrl(),mConfig.GetUpdatePak(),3);
			    		}
		    		}else{
		    			StartUnity();
		    		}
				} catch (XmlPullParserException e) {
		    		VersionUtil.PrintStack(e.toString());
					ShowNetError();
				} catch (IOException e) {
		    		VersionUtil.PrintStack(e.toString());
		    		ShowCriticalError(GetResourceId("string","cm_apk2sd_error"),2);
				}
				break;
			}
			case 2:{	// download progress
				SetProgress(msg.arg1,msg.arg2);
				break;
			}
			case 3:{	// update pak downloaded
				SetTipText(GetResourceId("string","cm_extractor_data"));
				try {
					UpzipUpdatePak();
				} catch (IOException e) {
					VersionUtil.PrintStack(e.toString());
		    		ShowCriticalError(GetResourceId("string","cm_apk2sd_error"),3);
				}
				break;
			}
			case 4:{	// update apk downloaded
				VersionUtil.InstallApk(mConfig.GetUpdateApkPath(),UpdateActivity.this);
				break;
			}
			case 5:{	// unpack progress
				SetUnPakProgress(msg.arg1,msg.arg2);
				break;
			}
			case 6:{	// file extracted
				mConfig.AddFileList((String)msg.obj);
				break;
			}
			// Saves the client version and then the file list, stopping with codes 4 or 5 on
			// failure, before choosing the next step from oper.
			case 7:{	// extraction finished
		    	try {
		    		mConfig.SaveClientVersion();
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    		ShowCriticalError(GetResourceId("string","cm_apk2sd_error"),4);
		    		break;
		    	}
		    	
		    	try {
		    		mConfig.SaveFileList();
				} catch (IOException e) {
		    		VersionUtil.PrintStack(e.toString());
					ShowCriticalError(GetResourceId("string","cm_apk2sd_error"),5);
					break;
				}
				
		    	// After an update pack, the list and pack are removed and the game starts. After
		    	// the first-run raw pack, the splash and game definition are copied and the raw
		    	// pack is deleted, then the server list check runs.
		    	if(msg.arg1 == 1){
		    		mConfig.RemoveList();
		    		ContinueFile.Delete(mConfig.GetUpdatePak());
		    		StartUnity();
		    	}else{
			    	try {
						// The splash bundle is optional, but the game definition is always copied;
						// a failure in either gives code 6.
						if(UpdateConfig.HasBundleData(UpdateActivity.this,UpdateConfig.sSplash)){
					    	VersionUtil.ExtractToSD(UpdateActivity.this,UpdateConfig.sSplash, mConfig.GetSplashPath());
						}
						VersionUtil.ExtractToSD(UpdateActivity.this,UpdateConfig.sGameDefine, mConfig.GetAssetPath());
					} catch (IOException e) {
						e.printStackTrace();
						ShowCriticalError(GetResourceId("string","cm_apk2sd_error"),6);
						break;
					}
			    	ContinueFile.Delete(mConfig.GetRawPak());
			    	ShowTip(false);
			    	DownloadServerlist();
		    	}
				break;
			}
			case 8:{	// extraction error
				ShowCriticalError(GetResourceId("string","cm_apk2sd_error"),8);
				break;
			}
			case 9:{	// network error
				ShowNetError();
				break;
			}
			case 10:{	// copy from apk failed
				ShowCriticalError(GetResourceId("string","cm_apk2sd_error"),7);
				break;
			}
			// Posted after the raw pack is copied out of the APK; unzipping with oper 0 leads back
			// to case 7's first-run branch.
			case 11:{	// raw pak copied, unpack it
				ShowTip(true);
				UnzipFile(mConfig.GetRawPak(),mConfig.GetRootPath(),0);
				break;
			}
			}
		}
	};
}
