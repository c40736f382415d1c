/*
 * Builds a WebView from a tree node, places it in a parent layout, loads a page with session query
 * parameters, and shows or hides it from bound data. create makes the view, sets its client and
 * settings, and registers it as the top activity's webview. It takes the URL from the node's "url"
 * value or, in "swap" mode, from a one-shot "web.loadurl" value, then adds the view to the parent.
 * The client records in the activity whether each page that starts has the same origin as the home
 * URL, and shows a dialog on SSL errors. onResize and updateField only work after create has set
 * _layout.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.WebUtils;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsWebview extends IViewCreator {
	/**
	 * Null until create runs; updateField returns early while it is null.
	 */
	protected WebView _layout;
	Rect _rect;
	/**
	 * URL chosen in create, before the query string is appended; onPageStarted compares page
	 * origins against it.
	 */
	String _home = "";

	public CreatorAbsWebview() {
		super();
	}

	@Override
	public void onResize() {
		// Recomputes the size values first, so the new layout params use the current parent
		// geometry.
		initSize();
		RelativeLayout.LayoutParams layp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layp.leftMargin = (int) this.il;
		layp.topMargin = (int) this.it;
		layp.width = (int) this.iw;
		layp.height = (int) this.ih;
		_layout.setLayoutParams(layp);
	}

    /**
     * setSafeBrowsingEnabled exists only from API 26 (O), hence the version check.
     */
    public class MyWebView extends WebView {
        public MyWebView(Context context) {
            super(context);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            	WebSettings webSettings = getSettings();
                webSettings.setSafeBrowsingEnabled(false);
            }
        }
    }

	@Override
	public int create(int idx, MyRelativeLayout parent, final TreeNode node, Rect rect, float daobase) {
		super.create(idx, parent, node, rect, daobase);

		_rect = new Rect();

		// The top activity is the context; onPageStarted casts view.getContext() to
		// ConfigActivity, so that context must stay a ConfigActivity.
		_layout = new MyWebView(ConfigActivity.topActivity());
		_vidx = idx;
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		_parent = parent;
		initSize();
		RelativeLayout.LayoutParams layp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layp.leftMargin = (int) this.il;
		layp.topMargin = (int) this.it;
		layp.width = (int) this.iw;
		layp.height = (int) this.ih;

		ConfigActivity.topActivity()._webview = _layout;

		_layout.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				((ConfigActivity) view.getContext())._webown = WebUtils.origin(url).equals(WebUtils.origin(_home));
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// Codes not listed in the switch keep the generic message.
				int ssl = error.getPrimaryError();
				final AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
				String message = "A generic error occurred";
				switch (ssl) {
					case SslError.SSL_NOTYETVALID:
						message = "The certificate is not yet valid.";
						break;
					case SslError.SSL_EXPIRED:
						message = "The certificate has expired.";
						break;
					case SslError.SSL_IDMISMATCH:
						message = "The certificate Hostname mismatch.";
						break;
					case SslError.SSL_UNTRUSTED:
						message = "The certificate authority is not trusted.";
						break;
					case SslError.SSL_DATE_INVALID:
						message = "The date of the certificate is invalid";
						break;
				}
				message += " Do you want to continue anyway?";
				builder.setTitle("SSL Certificate Error");
				builder.setMessage(message);
				// The load is held until the user picks a button, which calls proceed or cancel on
				// the handler.
				builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.proceed();
					}
				});
				builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		WebSettings settings = _layout.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);

		String url = "";
		// In swap mode the stored URL is read once and cleared, so a later create with nothing
		// stored pops the current controller, and url stays empty.
		if (_node.get("url").equals("swap")) {
			if (!UtilsApp.gsSwap().get("web.loadurl").isEmpty()) {
				url = UtilsApp.gsSwap().get("web.loadurl");
				UtilsApp.gsSwap().set("web.loadurl", "");
				UtilsApp.gsSwap().get("web.title");
				
				if (url.length() > 4 && !url.substring(0, 4).equals("http")) {
					url = "http://" + url;
				}
			} else {
				ControllerHelper.popControler(true);
			}
		} else {
			url = _node.get("url");
		}
		_home = url;
		_layout.loadUrl(url + "?uid=" + UtilsField.uid() + "&rid=" + UtilsApp.gsRuntime().get("runtime.rid") + "&iid=" + UtilsApp.gsRuntime().get("runtime.iid") + "&ssk="
				+ UtilsField.ssk());
		_layout.addJavascriptInterface(ConfigActivity.topActivity(), "wx");


		// With hasspace "1" the view sits at the top of the parent rect and its height is
		// returned; otherwise it keeps the margin from initSize and 0 is returned.
		if (_node.get("hasspace").equals("1")) {
			layp.topMargin = rect.top;
			parent.addView(_layout, layp);
			return layp.height;
		} else {
			parent.addView(_layout, layp);
			return 0;
		}
	}

	@Override
	public boolean updateField(TreeNode dataField) {
		String val;

		if (_layout == null) {
			return true;
		}

		TreeNode vsbl = _node.node("visibile");
		String field = _node.get("field");
		// The value comes from the data field if one is named, else from the node's binding; with
		// neither, nothing changes.
		if (!field.isEmpty()) {
			val = dataField.get(field);
		} else if (ViewHelper.hasBind(_node)) {
			val = ViewHelper.getBind(_node);
		} else {
			val = null;
		}
		if (val == null) {
			return true;
		}

		// An empty value maps to the key "empty" if the table defines it, else to "default".
		if (val.isEmpty()) {
			if (!vsbl.get("empty").isEmpty()) {
				val = "empty";
			} else {
				val = "default";
			}
		}
		// Unknown keys fall back to "default", e.g. value "3" with only default=1 gives VISIBLE;
		// if "default" is also missing, the view becomes GONE.
		String isval = vsbl.get(val);
		if (isval.isEmpty()) {
			val = "default";
			isval = vsbl.get(val);
		}
		if (isval.equals("1") || isval.equalsIgnoreCase("true")) {
			if (_layout.getVisibility() != View.VISIBLE) {
				_layout.setVisibility(View.VISIBLE);
			}
		} else {
			if (_layout.getVisibility() != View.GONE) {
				_layout.setVisibility(View.GONE);
			}
		}
		return true;
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public boolean setField(TreeNode dataField) {
		return true;
	}

	@Override
	public View getView() {
		return _layout;
	}

	@Override
	public boolean verify() {
		return false;
	}

}
