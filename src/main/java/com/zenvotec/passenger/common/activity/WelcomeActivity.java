/*
 * Acts as the launch screen: it gets privacy-policy consent, needs storage permission, initializes
 * the application's third-party libraries when they are not yet initialized, then checks for an
 * app update through PgyUpdateManager before handing over to MainActivity. Control runs
 * checkPolicy, then ensureStoragePermission, then checkUpdate, and each SDK callback except
 * accepting the update ends in goToMain, which starts MainActivity and finishes this screen. A
 * second, handler-driven path downloads an APK on a worker thread behind a ProgressDialog and
 * installs it. That path shares updateInfo, updateThread and cancelled with the cancel dialog and
 * the handler.
 */
package com.zenvotec.passenger.common.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pgyersdk.update.DownloadFileListener;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.pgyersdk.update.javabean.AppBean;
import com.zenvotec.passenger.common.application.YXApplication;
import com.zenvotec.passenger.common.util.DownLoadManager;
import com.zenvotec.passenger.common.util.NetworkUtil;
import com.zenvotec.passenger.common.util.UpdataInfo;
import com.zenvotec.passenger.common.view.PrivacyDialog;

import java.io.File;
import java.io.IOException;

/**
 * 版本更新,跳转界面
 */
public class WelcomeActivity extends BaseActivity {
	private static final String TAG = WelcomeActivity.class.getSimpleName();
    /**
     * Message codes for handler; the no-network path posts the literal 5 instead of a named
     * constant.
     */
    private final int MSG_NEXT = 0;
    private final int MSG_UPDATE_CHECK = 1;
    private final int MSG_NO_UPDATE = 2;
    private final int MSG_DOWNLOAD_FAILED = 4;
    /**
     * Read through getForced() by the MSG_UPDATE_CHECK branch and by the cancel dialog, so it must
     * be set before either runs.
     */
    private UpdataInfo updateInfo;
    private ProgressDialog progressDialog;
    private Thread updateThread;
    /**
     * Set when the user confirms cancelling the download, so the failure message that the
     * interrupt produces shows no toast.
     */
    private boolean cancelled = false;
    private boolean downloaded = false;
    /**
     * Created lazily by the first download progress callback, so the bar only appears once a
     * download has started.
     */
    private ProgressBar progressBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkPolicy();
	}

	/**
	 * Both branches run the same steps; the agreed branch only reaches them after the user accepts
	 * the dialog.
	 */
	private void checkPolicy() {
		if (!isPolicyAgreed()) {
			new PrivacyDialog(this, new PrivacyDialog.PolicyCallback() {
				@Override
				public void onPolicyResult(boolean agreed) {
					if (agreed) {
						// Continues only when ensureStoragePermission returns true; otherwise this
						// callback stops here.
						if (ensureStoragePermission()) {
							// Skips initThirdParty when the application already reports its
							// initialization as done.
							if (!YXApplication.getInstance().isInitDone()) {
								YXApplication.getInstance().initThirdParty();
							}
							checkUpdate();
						}
					} else {
						// Declining closes the app screen without ever opening MainActivity.
						finish();
					}
				}
			}).showPolicy(true);
		} else {
			if (ensureStoragePermission()) {
				if (!YXApplication.getInstance().isInitDone()) {
					YXApplication.getInstance().initThirdParty();
				}
				checkUpdate();
			}
		}
	}

	public boolean isPolicyAgreed() {
		SharedPreferences preferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
		// Defaults to false, so the policy dialog shows whenever the key has never been stored.
		return preferences.getBoolean("IS_AGREE_POLICY", false);
	}

    private void checkUpdate() {
		// An APN type of 0 or below counts as no network, and the app then goes to main after a
		// 1000 ms delay through message 5.
		apnConnected = NetworkUtil.getAPNType(this) > 0 ;
		if (!apnConnected) {
			// 无网络
			handler.sendEmptyMessageDelayed(5, 1000);
		} else {
        	// The update is forced, failed downloads are not retried, and old APKs are deleted
        	// before the check; register() starts the check.
        	new PgyUpdateManager.Builder()
         	.setForced(true)                //设置是否强制提示更新
         	.setUserCanRetry(false)         //失败后是否提示重新下载
         	.setDeleteHistroyApk(true)     // 检查更新前是否删除本地历史 Apk
         	.setUpdateManagerListener(new UpdateManagerListener() {
         		@Override
         		public void onUpdateAvailable(final AppBean appBean) {
         			//有更新时回调此方法
         			new AlertDialog.Builder(WelcomeActivity.this)
         			.setMessage("当前有新的版本" + appBean.getVersionName() + "，是否前往更新？")
         			.setCancelable(false)
         			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
         				@Override
         				public void onClick(DialogInterface dialog, int which) {
         					// goToMain finishes this activity, so the user cannot come back to
         					// this dialog.
         					goToMain();
         					dialog.cancel();
         				}
         			})
         			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
         				@Override
         				public void onClick(DialogInterface dialog, int which) {
         					// The activity stays open here; progress arrives in onProgressUpdate,
         					// success installs the file and failure goes to main.
         					PgyUpdateManager.downLoadApk(appBean.getDownloadURL());
         				}
         			})
         			.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// The dialog is not cancelable, so Back is handled here and skips the
							// update like the cancel button. Returning false leaves the event
							// unconsumed.
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								goToMain();
								dialog.cancel();
							}
         					return false;
         				}
         			})
         			.show();
         		}
 
         		@Override
         		public void onNoUpdateAvailable() {
         			//没有更新时回调此方法
         			goToMain();
         		}
         
         		@Override
         		public void checkUpdateFailed(Exception e) {
         			//更新检测失败回调
         			e.printStackTrace();
         			// A failed check never blocks the user; it goes straight to main.
         			goToMain();
         		}
         	})
         	//自定义下载进度和状态的回调
        	.setDownloadFileListener(new DownloadFileListener() {

        		@Override
        		public void downloadFailed() {
        			//下载失败
        			Log.e("pgyer", "download apk failed");
        			showToast("apk下载失败");
        			goToMain();
        		}

        		@Override
        		public void downloadSuccessful(File file) {
        			//下载成功
        			Log.e("pgyer", "download apk success");
        			PgyUpdateManager.installApk(file);
        		}

        		@Override
        		public void onProgressUpdate(Integer... progress) {
        			//下载进度提示
        			if (progressBar == null) {
        				// The first progress callback builds the bar, and later calls reuse it.
        				createProgressBar();
        			}

        			// Guards against an empty varargs call. The value is read on the 0–100 scale
        			// set in createProgressBar.
        			if (progress.length > 0) {
        				progressBar.setProgress(progress[0]);
        			}
        		}
        	})
        	.register();
		}
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
   
    @Override
    protected void onDestroy() {
       super.onDestroy();
        /*释放更新管理器资源*/
       PgyUpdateManager.unRegister();
    }
  
    /**
     * 创建一个progress bar. 为了简单直接使用android的控件  progress bar
     */
    private void createProgressBar(){
   	    // The wrapper layout is added on top of the window's content view, so the bar floats above
   	    // whatever is shown.
   	    RelativeLayout rl = new RelativeLayout(this);
   	    progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
   	    progressBar.setBackgroundColor(Color.GRAY);
        // ProgressBar turns progress into the clip level, so progress 40 of 100 reveals yellow
        // across the left 40% of the gray background.
        ClipDrawable drawable = new ClipDrawable(new ColorDrawable(Color.YELLOW),
                Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(drawable);
        progressBar.setMax(100);
        // A 200×15 dp bar centred in the wrapper layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                (dipToPx(this, 200),
                        dipToPx(this, 15)
                );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.addView(progressBar, params);
        ViewGroup contentView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        contentView.addView(rl);
        
   }
    /**
     * Convert Dp to Pixel
     */
    private int dipToPx(Context context, int dpValue){
        // At a density of 2.0, 200 dp gives 400 px; the cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                context.getResources().getDisplayMetrics());
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returns false without calling super, so the base class's key handling never runs from
		// this method.
		return false;
	}

	/**
	 * Built with the thread's default looper. Messages posted from the download thread are handled
	 * here on the main thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_NEXT:
				goToMain();
				break;
			case MSG_UPDATE_CHECK:
				// A forced update (1) starts the in-app download; any other value skips straight
				// to main.
				if (updateInfo.getForced() == 1) { //强制更新
					showDownloadDialog();
				} else {
					goToMain();
				}
				break;
			case MSG_NO_UPDATE:
				goToMain();
				break;
			case MSG_DOWNLOAD_FAILED:
				// An interrupt from the cancel dialog also posts this message, so the flag keeps
				// it from showing a toast or navigating a second time.
				if (!cancelled) {
					Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_LONG).show();
					goToMain();
				}
				break;
			case 5: // 无网络
				goToMain();
				break;
			default:
				break;
			}
		}
	};

	private void goToMain() {
		Intent intent = new Intent();
		intent.setClass(WelcomeActivity.this, MainActivity.class);
		startActivity(intent);
		// Finishing here keeps Back in MainActivity from returning to the welcome screen.
		finish();
	}

    protected void showDownloadDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("正在下载更新");
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back closes the progress dialog and asks for confirmation. "返回" shows the same
				// dialog again, and "确定" cancels.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					progressDialog.cancel();
					AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
					builder.setTitle("提示");
					builder.setMessage("是否要取消更新？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									cancelled = true;
									if (updateThread != null) {
										// The interrupt ends a wait in sleep with
										// InterruptedException, which then posts
										// MSG_DOWNLOAD_FAILED.
										updateThread.interrupt();
									}
									// A forced update that is cancelled closes this screen without
									// opening main; an optional one continues to main.
									if (updateInfo.getForced() == 1) { //强制更新
										finish();
									} else {
										goToMain();
									}
								}
							});
					builder.setNegativeButton("返回",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									progressDialog.show();
								}
							});
					builder.setCancelable(false).show();
				}
				return false;
			}
		});
		progressDialog.show();
		updateThread = new Thread() {
			@Override
			public void run() {
				try {
					File fileFromServer = DownLoadManager.getFileFromServer(updateInfo.getUrl(), progressDialog);
					// A one-second pause before installing, which an interrupt can still abort.
					sleep(1000);
					installApk(fileFromServer);
					downloaded = true;
					progressDialog.dismiss();
				} catch (InterruptedException e) {
					// Failure is sent through handler so the toast and navigation run on the main
					// thread.
					Message msg = new Message();
					msg.what = MSG_DOWNLOAD_FAILED;
					handler.sendMessage(msg);
					progressDialog.dismiss();
					System.out.println(getName() + "从阻塞中退出...");
					e.printStackTrace();
				} catch (IOException e) {
					Message msg = new Message();
					msg.what = MSG_DOWNLOAD_FAILED;
					handler.sendMessage(msg);
					progressDialog.dismiss();
					System.out.println(getName() + "下载文件失败退出...");
					e.printStackTrace();
				}
			}
		};
		updateThread.start();
	}

	protected void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// ACTION_VIEW with the APK MIME type hands the file to the system package installer.
		// NEW_TASK starts it in a new task.
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		startActivity(intent);
	}


	@Override
	protected void onStoragePermissionGranted() {
		super.onStoragePermissionGranted();
		// Resumes the same steps as checkPolicy once storage permission is granted.
		if (!YXApplication.getInstance().isInitDone()) {
			YXApplication.getInstance().initThirdParty();
		}
		checkUpdate();
	}

	@Override
	protected void onStoragePermissionDenied() {
		super.onStoragePermissionDenied();
		// Without storage permission the update check is skipped and the user still reaches main.
		goToMain();
	}
}
