/*
 * Builds alert dialogs from an arguments bundle that the static factories fill, then sends the
 * user's choice back through an onAlertResult call. onCreateDialog reads the bundle once and shows
 * one of four bodies: a plain message, a "::"-separated choice list, an inflated custom layout or
 * a multi-choice list. It then adds the buttons. Callers may set the public fields before showing.
 * Results go first to the gpsFragment handling, then to embeddedListener, then to the host
 * activity, and onDismiss clears those fields, so each instance serves one showing.
 */
package talmelia.pro.library.commons;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import talmelia.pro.library.GPSWaitingFragment;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.SettingsFragment;
import talmelia.pro.library.StyleIds;
import talmelia.pro.library.ViewIds;

import java.util.ArrayList;

public class AlertDialogFragment extends androidx.fragment.app.DialogFragment implements
		DialogInterface.OnClickListener {
	
	/**
	 * When set, this receives results instead of the host activity. For the standard buttons it
	 * only hears about cancel.
	 */
	public SettingsFragment embeddedListener=null;
	/**
	 * Notified only when a custom-layout button with id ip_location_button is pressed while
	 * gpsFragment is present.
	 */
	public MainScreen_Integrated mainScreen=null;
	/**
	 * Looked up in onCreateDialog only for the gps_waiting_dialog layout. While it is set, any
	 * custom button press stops its animation and removes it.
	 */
	public GPSWaitingFragment gpsFragment=null;
	/**
	 * Copied into the view alert_message_text of a custom layout, so it must be set before
	 * onCreateDialog runs. Without a custom layout it is not used.
	 */
	public String message="";
	public View customView=null;
	boolean darkTheme=false;

	/**
	 * Walks the inflated view tree depth-first and gives every Button a listener, so any button in
	 * a custom layout reports its id and closes the dialog. Views that are neither groups nor
	 * buttons are left alone.
	 */
	private void attachButtonListeners(View parentView) {
		if (parentView==null) {
			return;
		}
		if (parentView instanceof ViewGroup) {
			ViewGroup parent=(ViewGroup)parentView;
			for (int i=0;i<parent.getChildCount();i++) {
				View view=parent.getChildAt(i);
				attachButtonListeners(view);
			}	
		}
		else if (parentView instanceof Button) {
			parentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (gpsFragment!=null) {
						gpsFragment.stopAnimation();
						getParentFragmentManager().beginTransaction().remove(gpsFragment).commit();
						gpsFragment=null;
						// The IP-location result is sent only on this path, after the waiting
						// fragment has already been removed.
						if ((mainScreen!=null)&&(v.getId()==ViewIds.ip_location_button)) {
							mainScreen.onAlertResult(getTag(),false,"postUsingIPLocation");
						}
					}
					else if (embeddedListener!=null) {
						if (embeddedListener!=null) {
							// The result text is "embeddedButton:" plus the view id, so the
							// receiver tells buttons apart by id.
							embeddedListener.onAlertResult(getTag(),false,"embeddedButton:"+v.getId());
						}
					}
					else {
						AlertListener dlg=null;
						// If the host activity does not implement AlertListener, the cast fails,
						// the failure is swallowed and no result is sent.
						try {
							dlg=(AlertListener) getActivity();
						} catch (Exception ignored) {}
						if (dlg!=null) {
							dlg.onAlertResult(getTag(),false,"embeddedButton:"+v.getId());
						}				
					}
					// Every custom button closes the dialog after reporting, which also runs
					// onDismiss.
					dismiss();					
				}
			});
		}
	}
	
	/**
	 * Only this factory can pick the dark style, and only for the two dark layouts. The flag is
	 * kept on the instance, not in the arguments.
	 */
	public static AlertDialogFragment newAlertWithViewId(String alertTitle,int viewId,boolean addOkButton,boolean addCancelButton) {
		AlertDialogFragment f=new AlertDialogFragment();
		Bundle args=new Bundle();
		args.putString("alert-title",alertTitle);
		args.putInt("alert-viewId",viewId);
		args.putBoolean("alert-cancel",addCancelButton);
		args.putBoolean("alert-ok",addOkButton);
		f.setArguments(args);
		if ((viewId==LayoutIds.dialog_dark)||(viewId==LayoutIds.dialog_dark_secondary)) {
			f.darkTheme=true;
		}
		return f;
	}
	
	/**
	 * A non-empty button title both adds the button and labels it, so no boolean flags are stored
	 * here.
	 */
	public static AlertDialogFragment newAlertWithButtons(String alertTitle,String description,String positiveButton,String negativeButton) {
		AlertDialogFragment f=new AlertDialogFragment();
		Bundle args=new Bundle();
		args.putString("alert-title",alertTitle);
		args.putString("alert-message",description);
		args.putString("alert-cancelButtonTitle",negativeButton);
		args.putString("alert-okButtonTitle",positiveButton);
		f.setArguments(args);
		return f;
	}

	/**
	 * The cancel button always appears, and a null or empty title falls back to "Cancel".
	 */
	public static AlertDialogFragment newAlertWithCancelButton(String alertTitle,String description,boolean showOkButton,String cancelButtonTitle) {
		AlertDialogFragment f=new AlertDialogFragment();
		Bundle args=new Bundle();
		args.putString("alert-title",alertTitle);
		args.putString("alert-message",description);
		args.putBoolean("alert-cancel",true);
		args.putString("alert-cancelButtonTitle",cancelButtonTitle);
		args.putBoolean("alert-ok",showOkButton);
		f.setArguments(args);
		return f;
	}
	
	public static AlertDialogFragment newMessageAlert(String alertTitle,String description,boolean addOkButton,boolean addCancelButton) {
		AlertDialogFragment f=new AlertDialogFragment();
		Bundle args=new Bundle();
		args.putString("alert-title",alertTitle);
		args.putString("alert-message",description);
		args.putBoolean("alert-cancel",addCancelButton);
		args.putBoolean("alert-ok",addOkButton);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The style is chosen here from darkTheme, so that flag must be set before the dialog is
		// created.
		androidx.appcompat.app.AlertDialog.Builder builder=new androidx.appcompat.app.AlertDialog.Builder(getActivity(),(darkTheme?StyleIds.AlertDialogDarkTheme:StyleIds.AlertDialogTheme));
		String title=getArguments().getString("alert-title");
		String desc=getArguments().getString("alert-message");
		// -1 means no custom layout; getInt returns it when the key is absent.
		int customViewId=getArguments().getInt("alert-viewId",-1);
		final CharSequence[] items=getArguments().getCharSequenceArray("alert-items");
		final boolean[] checkedItems=getArguments().getBooleanArray("alert-checkedItems");
		String cancelBtnText=getArguments().getString("alert-cancelButtonTitle");
		String okBtnText=getArguments().getString("alert-okButtonTitle");
		boolean showOkBtn=getArguments().getBoolean("alert-ok");
		boolean showCancelBtn=getArguments().getBoolean("alert-cancel");
		
		if ((title!=null)&&(title.length()>0)) {
			builder.setTitle(title);
		}
		// a message with "::" separators is shown as a list of choices
		if ((desc!=null)&&desc.contains("::")) {
			// For example "Red::Green::Blue" gives three rows, and tapping the second reports
			// "Green" with cancelled false.
			final CharSequence[] options=desc.split("::");
			builder.setItems(options,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					if (embeddedListener!=null) {
						if (embeddedListener!=null) {
							embeddedListener.onAlertResult(AlertDialogFragment.this.getTag(),false,options[which]);
						}
					}
					else {
						// When no embeddedListener is set, the host activity must implement
						// AlertListener for this cast.
						AlertListener dlg=(AlertListener) AlertDialogFragment.this.getActivity();
						if (dlg!=null) {
							dlg.onAlertResult(AlertDialogFragment.this.getTag(),false,options[which]);
						}				
					}
				}
			});
		} else if ((desc!=null)&&(desc.length()>0)) {
			builder.setMessage(desc);
		}
		if (customViewId!=-1) {
			// The layout is inflated with no parent, so its root layout params are not applied.
			// The view stays in customView until dismissal.
			customView=getActivity().getLayoutInflater().inflate(customViewId,null);
			attachButtonListeners(customView);
			AppUtils.styleView(ViewIds.dialog_title_text,customView);
			AppUtils.styleView(ViewIds.dialog_body_text,customView);
			AppUtils.styleViewAlternate(ViewIds.dialog_highlight_text,customView);
			AppUtils.styleView(ViewIds.dialog_option_one,customView);
			AppUtils.styleView(ViewIds.dialog_option_two,customView);
			AppUtils.styleView(ViewIds.dialog_option_three,customView);
			AppUtils.styleView(ViewIds.dialog_option_four,customView);
			AppUtils.styleView(ViewIds.dialog_option_five,customView);
			AppUtils.styleView(ViewIds.dialog_option_six,customView);
			// The locked notice shows only on dialog_dark, not dialog_dark_secondary, and only
			// when the feature check fails.
			if ((customViewId==LayoutIds.dialog_dark)&&(!AppUtils.isFeatureUnlocked(getContext()))) {
				if (customView.findViewById(ViewIds.dialog_locked_notice)!=null) {
					customView.findViewById(ViewIds.dialog_locked_notice).setVisibility(View.VISIBLE);
				}
			}
			if (customViewId==LayoutIds.gps_waiting_dialog) {
				// The waiting fragment is found through the parent fragment manager, so it must
				// already be added there when this layout is shown.
				gpsFragment=(GPSWaitingFragment)getParentFragmentManager().findFragmentById(ViewIds.gps_waiting_fragment);
			}
			if ((!"".equals(message))&&(message!=null)) {
				if (customView.findViewById(ViewIds.alert_message_text)!=null) {
					TextView view=(TextView)customView.findViewById(ViewIds.alert_message_text);
					view.setText(message);
				}
			}
			builder.setView(customView);
		}
		// Both arrays must be present and non-empty. The positive button then reports the ticked
		// labels instead of "Ok".
		if ((items!=null)&&(checkedItems!=null)&&(items.length>0)&&(checkedItems.length>0)) {
			// Nothing happens per tick: the dialog keeps checkedItems up to date, and the positive
			// button reads it.
			builder.setMultiChoiceItems(items,checkedItems,new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which,boolean isChecked) {
				}
			});
			builder.setPositiveButton((okBtnText==null)?"Ok":okBtnText,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					ArrayList<String> selected=new java.util.ArrayList<String>();
					selected.clear();
					// Ticked labels are joined with "::". For example, with A and C ticked out of
					// A, B and C the result is "A::C", and with none ticked it is an empty string.
					for(int i=0;i<items.length;i++) {
						if (checkedItems[i]) {
							selected.add(""+items[i]);
						}
					}
					AlertListener dlg=(AlertListener) getActivity();
					if (dlg!=null) {
						dlg.onAlertResult(getTag(),false,org.apache.commons.lang3.StringUtils.join(selected,"::"));
					}					
				}
			});
		}else if ((okBtnText!=null)&&(okBtnText.length()>0)) {
			// A non-empty custom title wins over showOkBtn. Both paths route presses to onClick
			// below.
			builder.setPositiveButton(okBtnText,this);
		} else if (showOkBtn) {
			builder.setPositiveButton("Ok",this);
		}
		if ((cancelBtnText!=null)&&(cancelBtnText.length()>0)) {
			builder.setNegativeButton(cancelBtnText,this);
		} else {
			if (showCancelBtn) {
				builder.setNegativeButton("Cancel",this);
			}			
		}
		return builder.create();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setCancelable(true);
	}


	@Override
	public void onClick(DialogInterface dialog,int which) {
		// Only the negative button counts as cancel; the positive button reports cancelled false.
		boolean cancelled=(which==DialogInterface.BUTTON_NEGATIVE);
		// An embedded listener hears only cancellation, so a positive press reaches no one in that
		// case.
		if (embeddedListener!=null) {
			if (cancelled) {
				embeddedListener.onAlertResult(getTag(),true,"");
			}
		}
		else {
			AlertListener dlg=(AlertListener) getActivity();
			if (dlg!=null) {
			// Both buttons send the text "Ok", so receivers must use the cancelled flag to tell
			// them apart.
			dlg.onAlertResult(getTag(),cancelled,"Ok");
		}
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dropping the references keeps a closed dialog from calling back into screens or holding
		// the custom view. The waiting fragment is removed here if no button press removed it
		// first.
		super.onDismiss(dialog);
		embeddedListener=null;
		if (gpsFragment!=null) {
			gpsFragment.stopAnimation();
			getParentFragmentManager().beginTransaction().remove(gpsFragment).commit();
			gpsFragment=null;
		}
		mainScreen=null;
		customView=null;
	}
}
