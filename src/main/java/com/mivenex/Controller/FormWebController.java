/*
 * Shows a configured page in a WebView that takes the place of the loaded layout, builds that
 * page's URL from view configuration and app-wide values, and lets page JavaScript call native
 * actions. viewDidLoad runs findView, then checkView, which creates the WebView, installs its
 * clients and settings, loads the first URL through showWeb and sets _vid to a fixed value other
 * than -1. On each appearance, showView runs the didAppear action and then checkWeb, which reloads
 * the page or fetches a token when the current user id differs from the stored uid. The
 * WebViewClient sets _own on every page start, and the JSInterface exported as "adscall" reads it
 * before returning swap values or sending BLESend commands. The static helpers at the end read a
 * content URI's data column and classify document authorities.
 */
package com.mivenex.Controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.WebUtils;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.export.UtilsDialog;
import com.lzy.okgo.utils.HttpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FormWebController extends ConfigController
{
	protected WebView _webview;
	protected View _baseView;
	protected boolean _setbg=false;
	protected int _showView = 0;
	/**
	 * User id the page was last loaded for by checkWeb. It starts empty, so the first appearance
	 * with a non-empty id triggers a load.
	 */
	protected String uid = "";
	/**
	 * Holds the token endpoint during initToken, then the URL formatted from the token; its origin
	 * is one of the two counted as own.
	 */
	protected String _url = "";
	/**
	 * URL last loaded by showWeb or checkWeb; its origin is the other one counted as own.
	 */
	String lsUrl = "";
	/** False while the WebView shows a page from an origin other than the one this controller loaded. */
	volatile boolean _own = true;

	public final static int FshouldOverrideUrlLoadingILECHOOSER_RESULTCODE = 7936;
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mUploadCallbackAboveL;
	private Uri imageUri;

	public FormWebController(Context context)
	{
		super(context);
		_context = context;
	}

	@Override
	public String getName()
	{
		return getClass().getSimpleName();
	}

	@Override
	public void viewDidLoad()
	{
		// checkView must run before any appearance, because showView and the back button both use
		// the _webview it creates.
		findView();
		checkView();
		initTitleView();
		setBackground("form");
	}

	public void updateBackGround()
	{
		// _setbg is set before the image is checked, so only the first call has any effect, even
		// when background.image is empty.
		if(_setbg)
		{
			return;
		}
		_setbg = true;

		String bgimage = _cfg.get("background.image");
		if(!bgimage.isEmpty())
		{
			_root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity,bgimage));
		}
	}

	//初始化标题
	protected void initTitleView() {
		// The back button first steps back through the WebView history and leaves the controller
		// only when there is no earlier page.
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(_webview.canGoBack()){
					_webview.goBack();
				}else{
					ControllerHelper.popControler(true);
				}
			}
		});
	}

	@Override
	public void viewDidAppear()
	{
		super.viewDidAppear();
		showView();
	}

	@Override
	public void viewDidDisappear()
	{
		super.viewDidDisappear();
	}

	protected void showView()
	{
		// A _vid of -1 means release() has run. checkView sets a different value, so a freshly
		// built view passes this check.
		if(_vid==-1)
		{
			_showView = 1;
			return;
		}
		if(_cfg!=null)
		{
			String actcode = _cfg.get("didAppear");
			if(!actcode.isEmpty())
			{
				CmdHelper.ctrlAction(actcode, _vid, _trans);
			}
			checkWeb();
		}

		// This runs even when _cfg is null, so the top activity always points at this controller's
		// WebView once the view is shown.
		ConfigActivity.topActivity()._webview = _webview;
	}

	protected void checkView()
	{
		int errcode = loadView(0);
		// On a non-zero code the WebView is never created and _vid keeps its old value.
		if(errcode!=0)
		{
			return;
		}

		// The layout params are copied before _layout is removed so the WebView takes its exact
		// place. The title view is removed and added again afterwards so it is drawn above the
		// WebView.
		RelativeLayout.LayoutParams playout = new RelativeLayout.LayoutParams(_layout.getLayoutParams());
		removeView(_layout);
		removeView(_titleView);

		_webview = new WebView(getContext());
		addView(_webview,playout);

		addView(_titleView);


		_webview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Recomputed on every navigation: a page counts as own only if its WebUtils.origin
				// equals that of lsUrl or _url.
				String origin = WebUtils.origin(url);
				_own = origin.equals(WebUtils.origin(lsUrl)) || origin.equals(WebUtils.origin(_url));
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Below Lollipop this returns false and the WebView loads the URL itself. On newer
				// versions the request URL goes through the string overload below.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				{
					return false;
				}
				return shouldOverrideUrlLoading(view,request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("url=",url);
				// For the two payment-app schemes, the page goes back first so it does not stay on
				// the scheme link, and the link is handed to an ACTION_VIEW intent. If no app
				// handles it, startActivity throws and a toast is shown.
				if(url.startsWith("weixin://") || url.contains("alipays://platformapi")){//如果是微信H5支付
					_webview.goBack();
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						ConfigActivity.topActivity().startActivity(intent);

					} catch (Exception e) {
						Toast.makeText(ConfigActivity.topActivity(),"未安装相应的客户端",Toast.LENGTH_LONG).show();
					}
					return true;
				}

				//app实现h5支付调用安卓本地的微信/支付宝
				if (url.contains("app9vcom"))
				{
					TreeNode snode = UtilsApp.gsSwap().node("h5sale");
					String spayinfo;
					if(url.contains("SetWxpayInfo"))
					{
						// The payload is whatever follows a fixed-length prefix: 27 characters for
						// this marker, 28 for the other.
						spayinfo = url.substring(27);
						snode.set("pay_chnl","wxp");
					}
					else if(url.contains("SetAli"))
					{
						spayinfo = url.substring(28);
						snode.set("pay_chnl","alip");
					}
					else
					{
						// Links with the marker but neither command are still consumed, so nothing
						// loads.
						return true;
					}

					// Splits on the literal "[,]". For example, "a[,]b[,]c[,]9.90[,]s1[,]x" gives
					// six fields, with amt "9.90". Field 2 is not stored, and fewer than six
					// fields stores nothing but still returns true.
					String[] szkv = spayinfo.split("\\[,\\]");
					if(szkv.length>=6)
					{
						snode.set("uuid","paydh5"+Distribute.distribute());
						snode.set("name",szkv[0]);			//凭证名称
						snode.set("pdesc",szkv[1]);			//商品描述
						snode.set("amt",szkv[3]);			//支付金额
						snode.set("sys_ssn",szkv[4]);		//平台支付指令号
						snode.set("uniacid",szkv[5]);		//公众号appId
						CmdHelper.viewAction(_vid, _vcfg, null, _trans);
					}
					return true;
				}
				// Navigations to the map host are swallowed: returning true without loading keeps
				// the current page.
				if(url.startsWith("http://ditu.amap.com")
						|| url.startsWith("https://ditu.amap.com"))
				{
					return true;
				}
				return super.shouldOverrideUrlLoading(view,url);
			}
		});

		_webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// The dialog cannot be cancelled, so the user must choose. Passing retain=false
				// means the choice is not remembered, and the prompt appears again on later
				// requests.
				new AlertDialog.Builder(ConfigActivity.topActivity())
						.setMessage(origin+" 请求获取您的位置")
						.setCancelable(false)
						.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, true, false);
							}
						})
						.setNegativeButton(Lang.get("lang.common.keys.cancel"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, false, false);
							}
						})
						.show();
			}

		});
		WebSettings settings = _webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDomStorageEnabled(true);//打开本地缓存提供JS调用
		settings.setDefaultTextEncodingName("utf-8");
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setGeolocationEnabled(true);

		// Passing true also clears the disk cache, not just memory.
		_webview.clearCache(true);//清理缓存

		// An empty userAgent keeps the WebView default. The special value "CK 2.0" maps to a fixed
		// string, and any other value is used verbatim.
		if(!_vcfg.get("userAgent").isEmpty())
		{
			if(_vcfg.get("userAgent").equals("CK 2.0"))
				settings.setUserAgentString("zxy CK 2.0 (iPhone; CPU iPhone OS 11_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15F79");
			else
				settings.setUserAgentString(_vcfg.get("userAgent"));
		}

		showWeb();
		// Any value other than -1 lets showView proceed; release() later resets it to -1.
		_vid = 99999999;
	}

	protected void showWeb()
	{
		String url="";
		String mode = _vcfg.get("mode");
		if(_vcfg.get("url").equals("swap"))
		{
			if(!UtilsApp.gsSwap().get("web.loadurl").isEmpty())
			{
				url=UtilsApp.gsSwap().get("web.loadurl");
				String title = UtilsApp.gsSwap().get("web.title");
				if(!title.isEmpty())
				{
					_titleView.setTitleText(title);
				}
				if(url.length()>4 && !url.substring(0,4).equals("http"))
				{
					url = "http://"+url;
				}
			}
			else
			{
				ControllerHelper.popControler(true);
			}
		}
		else if(mode.equals("apph5"))
		{
			TreeNode cfg = UtilsApp.gsAppCfg().node("application.enum");
			StringBuilder strURL = new StringBuilder();
			strURL.append(_vcfg.get("url"));
			strURL.append(_vcfg.get("page").isEmpty()?"/index.html":_vcfg.get("page"));
			// The millisecond timestamp makes every built URL unique. The ids come from the
			// application.enum node of the app config.
			url = strURL.toString()+"?t="+System.currentTimeMillis()
										+"&uid="+cfg.get("uid")
										+"&rid="+cfg.get("rid")
										+"&iid="+cfg.get("iid")
										+"&ssk="+cfg.get("ssk")
										+"&tid="+cfg.get("tid")
										+"&dis="+Distribute.distribute()
										+"&dtype="+cfg.get("dtype")
										+"&chnl=android&api=ads"
										+"&req="+_vcfg.get("webinv");
		}
		else
		{
			url = _vcfg.get("url");
		}

		if(url.indexOf('?')<0)
		{
			TreeNode enums = UtilsApp.gsAppCfg().node("application.enum");
			lsUrl = url+"?uid="+enums.get("uid")
					+"&rid="+enums.get("rid")
					+"&iid="+enums.get("iid")
					+"&ssk="+enums.get("ssk")
					+"&tid="+enums.get("tid");
		}
		else if(_vcfg.get("appphone").equals("1"))
		{
			if(UtilsField.lphone().isEmpty())
			{
				ControllerHelper.popControler(true);
			}
			else
			{
				lsUrl = url+UtilsField.lphone();
			}
		}
		else
		{
			lsUrl = url;
		}
		_webview.loadUrl(lsUrl);
		// Objects added this way become visible to JavaScript only after a page is loaded or
		// reloaded, which checkWeb's reload provides.
		_webview.addJavascriptInterface(new JSInterface(), "adscall");
	}

	protected void checkWeb()
	{
		String mode = _vcfg.get("mode");
		// Nothing happens unless the user id changed since the last load. In token mode uid is not
		// updated here, so each appearance calls initToken again until the id matches.
		if(!uid.equals(UtilsField.uid()))
		{
			if(!_vcfg.get("token").isEmpty())
			{
				initToken(UtilsField.uid());
			}
			else
			{
				String url="";
				if(_vcfg.get("url").equals("swap"))
				{
					if(!UtilsApp.gsSwap().get("web.loadurl").isEmpty())
					{
						url=UtilsApp.gsSwap().get("web.loadurl");
						// The swap link is consumed so a later appearance does not load it again.
						UtilsApp.gsSwap().set("web.loadurl", "");
						String title = UtilsApp.gsSwap().get("web.title");
						if(!title.isEmpty())
						{
							_titleView.setTitleText(title);
						}
						if(url.length()>4 && !url.substring(0,4).equals("http"))
						{
							url = "http://"+url;
						}
					}
					else
					{
						ControllerHelper.popControler(true);
					}
				}
				else if(mode.equals("apph5"))
				{
					StringBuilder strURL = new StringBuilder();
					strURL.append(_vcfg.get("url"));
					// Unlike showWeb, apph5 inserts a Distribute.distribute() path segment and
					// takes ids from the runtime store and UtilsField instead of application.enum.
					strURL.append(Distribute.distribute()+"/");
					strURL.append(_vcfg.get("page").isEmpty()?"/index.html":_vcfg.get("page"));
					url = strURL.toString()+"?t="+System.currentTimeMillis()
												+"&uid="+UtilsField.uid()
												+"&rid="+UtilsApp.gsRuntime().get("runtime.rid")
												+"&iid="+UtilsApp.gsRuntime().get("runtime.iid")
												+"&ssk="+UtilsField.ssk()
												+"&tid="+UtilsField.tid()
												+"&dis="+Distribute.distribute()
												+"&dtype="+UtilsField.getDevType(null)
												+"&chnl=android&api=ads"
												+"&req="+_vcfg.get("webinv");
				}
				else
				{
					url = _vcfg.get("url");
				}
				// The no-query branch here appends no tid. The appphone branch also adds ssk. In
				// any other case lsUrl is left unchanged before loading.
				if(url.indexOf('?')<0)
				{
					lsUrl = url+"?uid="+UtilsField.uid()
							+"&rid="+UtilsApp.gsRuntime().get("runtime.rid")
							+"&iid="+UtilsApp.gsRuntime().get("runtime.iid")
							+"&ssk="+UtilsField.ssk();
				}
				else if(_vcfg.get("appphone").equals("1"))
				{
					lsUrl = url+UtilsField.lphone()+"&ssk="+UtilsField.ssk();
				}
				_webview.loadUrl(lsUrl);
				// The reload after loadUrl also makes the "adscall" interface added in showWeb
				// visible to the page.
				_webview.reload();
				uid = UtilsField.uid();
			}
		}
	}

	protected void initToken(String uid)
	{
		// The parameter uid shadows the field: it is the user id this request belongs to. Both
		// retry paths re-run only while that id is still current, so a user change stops the loop.
		_url = _vcfg.get("token")+UtilsField.lphone();
		OkHttpUtils.get().
				url(_url).
				build().
				execute(new StringCallback() {
					@Override
					public void onError(Call call, Response response, Exception e, int id) {
						// A network error retries after 2000 ms.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if(uid.equals(UtilsField.uid()))
								{
									initToken(uid);
								}
							}
						}, 2000);
					}

					@Override
					public void onResponse(String response, int id) {
						if(response.contains("html"))
						{
							// A reply containing "html" is treated as a page and loaded directly
							// from the token URL.
							_webview.loadUrl(_url);
						} else {
							try {
								JSONObject dataObj = new org.json.JSONObject(response);
								String token = dataObj.getJSONObject("data").optString("token");
								_url = String.format(_vcfg.get("url"),token,UtilsField.lphone());
								_webview.loadUrl(_url);
							} catch (JSONException e) {
								e.printStackTrace();
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if (uid.equals(UtilsField.uid())) {
											initToken(uid);
										}
									}
								}, 2000);
							}
						}
					}
				});
	}

	protected void release()
	{
		// Guarded by _vid, so a second call does nothing.
		if(_vid==-1)
		{
			return;
		}
		_webview.removeAllViews();
		ViewHelper.release(_vid);
		_vid=-1;
	}

	/**
	 * Page JavaScript calls these methods as "adscall.<name>(…)". Such calls arrive on a WebView
	 * background thread, so UI work is posted to the main thread.
	 */
	class JSInterface
	{
		@JavascriptInterface
		public void onCommand(String action)
		{
		}

		@JavascriptInterface
		public String saveImage(String init) {
			final String sImage = init;
			// The string is passed to WebUtils.url2bitmap and returned unchanged to the page.
			WebUtils.url2bitmap(sImage);
			return sImage;
		}

		@JavascriptInterface
		public void scanCode()
		{
			HttpUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@JavascriptInterface
		public void showLoading()
		{
			HttpUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UtilsDialog.showWaiting();
				}
			});
		}

		@JavascriptInterface
		public void hideLoading()
		{
			HttpUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UtilsDialog.hideWaiting();
				}
			});
		}

		@JavascriptInterface
		public void popWnd()
		{
			HttpUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainActivity._mainActivity.popController(true);
				}
			});
		}

		@JavascriptInterface
		public void popWndAlert(final String title,final String info)
		{
			HttpUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// hClose is handed to the alert; any message it receives pops this controller.
					UtilsDialog.showAlert(title, info, Lang.get("lang.common.keys.ok"), hClose);
				}
			});
		}

		@JavascriptInterface
		public String getSwap(final String key)
		{
			// Pages of another origin get "" for every key. llat and llng are aliases for the
			// runtime location values, and any other key reads the swap store.
			if(!_own)
				return "";
			if(key.equals("llat"))
				return UtilsApp.gsRuntime().get("location.phlat");
			if(key.equals("llng"))
				return UtilsApp.gsRuntime().get("location.phlng");
			return UtilsApp.gsSwap().get(key);
		}

		Handler hClose = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				MainActivity._mainActivity.popController(true);
			}
		};

		/**
		 * There is a single set of callback names: each sendBle call replaces them, so hBt always
		 * reports using the most recent call's names and trsq.
		 */
		private String _suc;
		private String _fail;
		private String _trsq;
		private int _bleseq=0;
		@JavascriptInterface
		public void sendBle(String trcd,String keys,String trsq,String suc,String fail)
		{
			if(!_own)
				return;
			CmdRequest cmd = new CmdRequest();
			cmd._keys = new TreeNode();
			cmd._hb = hBt;
			// Each call gets the next sequence number, starting at 1.
			cmd._ret = ++_bleseq;
			_suc = suc;			_fail = fail;		_trsq = trsq;
			cmd._trcd = trcd;
			// On a successful parse, the command gets a 5000 ms timeout with an absolute expiry,
			// and only the "body" subtree of the parsed keys is sent.
			if(TreeJson.parse(cmd._keys, keys))
			{
				cmd._timeout = 5000;

				cmd._expire = System.currentTimeMillis()+cmd._timeout;
				cmd._mode = 2;
				cmd._slot = -1;
				cmd._keys = cmd._keys.node("body");
				BLESend.sendCmd(cmd);
			}
			else
			{
				// On parse failure the fail function is called with a single empty argument.
				// loadUrl is posted to the UI thread because this method runs off it.
				final String failAction = "javascript:"+_fail+"('')";
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_webview.loadUrl(failAction);
					}
				});
			}
		}

		Handler hBt = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				String body="";
				if(msg.obj!=null)
				{
					body = (String)msg.obj;
				}

				/** 通知前端结束后续操作 */
				String action = msg.what<0?("javascript:"+_fail+"('"+_trsq+"','"+body+"')"):("javascript:"+_suc+"('"+_trsq+"','"+body+"')");
				_webview.loadUrl(action);
			}
		};

		@JavascriptInterface
		public String	btol()
		{
			TreeNode dev = UtilsField.curdev();
			if(dev!=null && !dev.get("btol").isEmpty())
			{
				return dev.get("btol");
			}
			// Returns "0" when there is no current device or its btol value is empty.
			return "0";
		}

		/**
		 * Raw JavaScript supplied by the page, evaluated as-is whenever blecb receives any
		 * message.
		 */
		String _jscallback="";
		Handler blecb = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				_webview.loadUrl("javascript:"+_jscallback);
			}
		};
		@JavascriptInterface
		public void bleSend(String trcd,String keys,String callback)
		{
			if(!_own)
				return;
			CmdRequest cmd = new CmdRequest();
			cmd._hbs = blecb;
			cmd._trcd = trcd;
			cmd._keys = new TreeNode();
			// The parse result is not checked, so the command is sent even if keys fails to parse.
			TreeJson.parse(cmd._keys, keys);
			BLESend.sendCmd(cmd);
			_jscallback = callback;
		}
	};

	public static String getDataColumn(Context context, Uri uri, String selection,
														String[] selectionArgs) {

		// Returns the "_data" column of the first row, or null when the query returns no cursor or
		// no rows. The finally block closes the cursor even if getColumnIndexOrThrow throws.
		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = {column};

		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				final int index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(index);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Each of these three helpers compares the URI authority with a fixed provider authority.
	 * Putting the literal first means a null authority gives false instead of throwing.
	 */
	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
}
