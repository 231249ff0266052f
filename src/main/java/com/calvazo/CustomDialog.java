/*
 * Builds a title-less dialog from the dialog_base layout and places either the caller's view or
 * the default text layout in its height-capped content area. Callers then adjust the title,
 * message, buttons and divider through chained setters before calling show(). All view setup
 * happens in the constructor, so the setters can run in any order afterwards. A left-button press
 * goes through this object's onClick to Listener.onLeftClick, and a right-button press goes to
 * onRightClick. Neither press dismisses the dialog, so the listener must call dismiss() itself.
 */
package com.calvazo;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvazo.mhbsdk.R;

public final class CustomDialog implements View.OnClickListener
{
	private Dialog dialog;
	private Activity activity;

	/**
	 * Read only when a button is clicked, so setListener may come before or after the button
	 * setters; while it is null, clicks do nothing.
	 */
	private Listener listener;

	public interface Listener
	{

		void onLeftClick(CustomDialog dialog);

		void onRightClick(CustomDialog dialog);
	}

	public CustomDialog(Activity activity)
	{
		this.activity = activity;
		initDialog(null);
	}

	public CustomDialog(Activity activity, View view)
	{
		this.activity = activity;
		initDialog(view);
	}

	public final CustomDialog setListener(Listener listener)
	{
		this.listener = listener;
		return this;
	}

	public final CustomDialog setMessage(int msgId)
	{
		// Resolves the string resource through the activity and hands the text to the String
		// overload.
		return setMessage(activity.getString(msgId));
	}

	public final CustomDialog setMessage(String msg)
	{
		if(dialog == null)
		{
			return this;
		}
		// The lookup finds a view only if the inflated content contains dialog_message; otherwise
		// the text is dropped.
		TextView m = dialog.findViewById(R.id.dialog_message);
		if(m != null)
		{
			m.setText(msg);
		}
		return this;
	}

	public final CustomDialog setTitle(String title)
	{
		if(dialog == null)
		{
			return this;
		}
		TextView t = dialog.findViewById(R.id.dialog_title);
		// A null or empty title leaves the title view with whatever visibility the layout gives
		// it.
		if(!TextUtils.isEmpty(title))
		{
			t.setVisibility(View.VISIBLE);
			t.setText(title);
		}
		return this;
	}

	public final CustomDialog hideDivider()
	{
		if(dialog == null)
		{
			return this;
		}
		View view = dialog.findViewById(R.id.view_01);
		view.setVisibility(View.GONE);
		return this;
	}

	public final CustomDialog hideLeftButton()
	{
		if(dialog == null)
		{
			return this;
		}
		Button b = dialog.findViewById(R.id.button_left);
		b.setVisibility(View.GONE);
		return this;
	}

	public final CustomDialog setLeftButton(String text)
	{
		if(dialog == null)
		{
			return this;
		}
		Button b = dialog.findViewById(R.id.button_left);
		// The button is made visible only when the text is non-empty; with empty text it keeps its
		// layout visibility but still gets the click handler.
		if(!TextUtils.isEmpty(text))
		{
			b.setText(text);
			b.setVisibility(View.VISIBLE);
		}
		b.setOnClickListener(this);
		return this;
	}

	public final CustomDialog setRightButton(String text)
	{
		if(dialog == null)
		{
			return this;
		}
		Button b = dialog.findViewById(R.id.button_right);
		if(!TextUtils.isEmpty(text))
		{
			b.setText(text);
		}
		// Unlike the left button, the right one gets its own anonymous handler, and its visibility
		// is never changed here.
		b.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public final void onClick(View v)
			{
				if(listener != null)
				{
					listener.onRightClick(CustomDialog.this);
				}
			}
		});
		return this;
	}

	private void initDialog(View view)
	{
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_base);
		MaxHeightLayout contentView = dialog.findViewById(R.id.content_view);

		if(view != null)
		{
			// The supplied view spans the content area and grows with its content.
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			contentView.addView(view);
		}
		else
		{
			contentView.addView(activity.getLayoutInflater().inflate(R.layout.dialog_base_textview, null));
		}

		Window window = dialog.getWindow();
		Display display = activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = window.getAttributes();

		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The window spans the full display width and wraps its content height.
		lp.width = display.getWidth();

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		window.setAttributes(lp);
		dialog.getWindow().setGravity(Gravity.CENTER);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		dialog.getWindow().setAttributes(params);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// content may take at most 70% of the screen height
		final int maxHeight = (int)(dm.heightPixels * 0.7);
		try
		{
			// Example: a screen 1920 pixels high gives the content area a cap of 1344 pixels.
			contentView.setMaxHeight(maxHeight);
		}
		catch(Exception e)
		{
		}
	}

	public final void show()
	{
		if(dialog != null)
		{
			dialog.show();
		}
	}

	public final void dismiss()
	{
		if(dialog != null)
		{
			// cancel() rather than dismiss() also notifies any cancel listener on the underlying
			// dialog before it closes.
			dialog.cancel();
		}
	}

	/**
	 * Handles only the left button, because setLeftButton is the only place that registers this
	 * object as a click listener.
	 */
	@Override
	public final void onClick(View v)
	{
		if(this.listener != null)
		{
			this.listener.onLeftClick(this);
		}
	}
}
