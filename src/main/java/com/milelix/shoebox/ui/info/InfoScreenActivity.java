/*
 * Shows a web page named by the launching intent: onCreate reads three string extras and loads the
 * "infoViewUrl" one into a WebView with JavaScript enabled, handing its client this activity.
 * showErrorDialog sets errorShown and shows an alert built from string resources.
 * loadUrlIfNotErrored checks that flag before posting a load to the UI thread, so no load is
 * queued once the dialog has been shown. The static getters and wrappers give helper classes
 * access to the fields and to launchView.
 */
package com.milelix.shoebox.ui.info;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ShoeboxBaseActivity;

import com.milelix.shoebox.R;

/**
 * 模块：帮助页面
 * 说明：通过intent传了三个值，布局文件为: view_infoscreen
 */
public class InfoScreenActivity extends ShoeboxBaseActivity {

	/**
	 * Only ever set to true, by showErrorDialog; nothing here resets it.
	 */
	public boolean errorShown;
	public String viewUrl;
	public String buttonText;
	public String actionText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_infoscreen);

		// Get the intent extras
		Bundle intentExtras = getIntent().getExtras();
		this.viewUrl = intentExtras.getString("infoViewUrl");
		// Bundle.getString yields null when the extra is absent; this class only hands the value
		// back through the getters.
		this.buttonText = intentExtras.getString("infoViewButton");
		this.actionText = intentExtras.getString("infoViewAction");

		// Setup buttons
		findViewById(R.id.closeButton).setOnClickListener(new CloseClickListener(this));

		//加载界面
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);//设置允许javascript脚本的执行
		webView.setWebViewClient(new ErrorAwareWebViewClient(this));
		webView.loadUrl(viewUrl);
	}

	/**
	 * 方法说明：创建并显示对话框。
	 * 对话框的内容都是通过资源文件给出。
	 */
	public static void showErrorDialog(final InfoScreenActivity infoScreenActivity) {
		// Set that an error was shown
		infoScreenActivity.errorShown = true;

		//s1.建立对话框
		Dialog dialog = AppUtils.showAlertDialog(
				infoScreenActivity,
				AppUtils.getStringRes(infoScreenActivity, R.string.info_screen_error_title),
				AppUtils.getStringRes(infoScreenActivity, R.string.info_screen_error_text),
				AppUtils.getStringRes(infoScreenActivity, R.string.dialog_ok),
				new ErrorDialogOkListener(infoScreenActivity), null, null);
		//s2.展示出来
		dialog.show();
	}

	public static String getViewUrl(InfoScreenActivity i){
		return i.viewUrl;
	}
	public static String getButtonText(InfoScreenActivity i){
		return i.buttonText;
	}
	public static String getActionText(InfoScreenActivity i){
		return i.actionText;
	}
	/**
	 * The flag is read on the calling thread; only the load itself is queued onto the UI thread.
	 */
	public static void loadUrlIfNotErrored(final InfoScreenActivity activity,final WebView webView){
		// Ignore if an error was shown
		if (!activity.errorShown) {
			//如果没有错误，则正常加载url
			activity.runOnUiThread(new LoadUrlRunnable(activity, webView));
		}
	}

	public static void openUrl(InfoScreenActivity activity, Uri url) {
		activity.launchView(url);
	}

	/**
	 * 方法说明：根据URL启动一个网络页面。
	 * 说明：intent+ url 启动一个网络页面
	 * 
	 * @param url
	 */
	public final void launchView(Uri url) {
		// Hands the URI to whichever app handles ACTION_VIEW rather than loading it in this
		// screen's WebView.
		startActivity(new Intent(Intent.ACTION_VIEW, url));
	}

	@Override
	public boolean useCustomFinishTransitionSlideTop() {
		return true;
	}

}
