/*
 * Turns a list of RunningAppInfo into list rows that show the icon, the name with its version,
 * either the package name or a warning text, and a lock button. Each row keeps a ViewHolder in its
 * tag, and getView rebinds it to the current app on every call. Tapping the lock button flips its
 * state, reports the package name and new state to the registered OnAppLockChangeListener, then
 * swaps the button drawable to match.
 */
package com.lorvevio.locktelegram.adapters;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvevio.locktelegram.R;
import com.lorvevio.locktelegram.model.BlockWhatsapp;
import com.lorvevio.locktelegram.model.RunningAppInfo;
import com.lorvevio.locktelegram.utilities.HapticTouchListener;

import java.util.List;

public class AppAdapter extends BaseCustomAdapter<RunningAppInfo> {

	/**
	 * Optional; while it is null, a tap only changes the button itself.
	 */
	private OnAppLockChangeListener onAppLockChangeListener;

	
	
	public AppAdapter(Context ctx){
        super(ctx);
    }

    public AppAdapter(Context ctx, int row_list, List<RunningAppInfo> apps){
        super(ctx, row_list, apps);
    }

    @Override 
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	final RunningAppInfo app = data.get(position);

        View rowView = convertView;

        if (rowView == null) {

            // Holder and click listener are built only when a row is first inflated; recycled rows
            // reuse them, and the holder keeps the app that the row shows now.
            rowView = mInflater.inflate(mViewResourceId, null);
            final ViewHolder holder = new ViewHolder();
            holder.textName = (TextView)rowView.findViewById(R.id.lblName);
            holder.textInfo = (TextView)rowView.findViewById(R.id.lblInfo);
            holder.image = (ImageView)rowView.findViewById(R.id.app_icon);
            holder.btnLock = (StateImageButton)rowView.findViewById(R.id.btn_lock_app);
            holder.btnLock.setHapticFeedbackEnabled(true);
            holder.btnLock.setOnTouchListener(new HapticTouchListener(HapticFeedbackConstants.KEYBOARD_TAP));
            holder.btnLock.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					
					// Toggling first means the listener and the drawable both see the new state;
					// for example, an unlocked button reports locked = true.
					holder.btnLock.toggleLockedStatus();
					if(onAppLockChangeListener != null){
						// holder.app is read at tap time, so a recycled row reports the app it
						// shows now rather than the one it was inflated for.
						onAppLockChangeListener.onLockChange(holder.app.getPackageName(), holder.btnLock.isLocked());
					}
					
					int lockDrawable = holder.btnLock.isLocked() ? R.drawable.btn_lock_locked_red : R.drawable.btn_lock_unlocked;
		            holder.btnLock.setBackgroundResource(lockDrawable);
				}
			});
            rowView.setTag(holder);
        }
        
        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.app = app;
        // Name and version are joined by one space; a null name shows as "null".
        holder.textName.setText(app.getName() + " " + app.getVersion());
        String packageName = app.getPackageName();
        // The Play Store, settings and package installer packages get a warning line in place of
        // their package name.
        if( BlockWhatsapp.PLAY_STORE_PACKAGE.equals(packageName) || BlockWhatsapp.SETTINGS_PACKAGE.equals(packageName) || BlockWhatsapp.PKG_INSTALLER_PACKAGE.equals(packageName) ){
        	holder.textInfo.setText(R.string.warning_block_this);
        }else{
        	holder.textInfo.setText(packageName);
        }
        holder.image.setImageDrawable(app.getIcon());
        
        // Both the drawable and the button's state are set on every bind, because a recycled row
        // would otherwise keep the previous app's lock look and state.
        int lockDrawable = app.isLocked() ? R.drawable.btn_lock_locked_red : R.drawable.btn_lock_unlocked;
        holder.btnLock.setBackgroundResource(lockDrawable);
        holder.btnLock.setLocked(app.isLocked());
        
        return rowView;
    }

    private static class ViewHolder {
        public TextView textName;
        public TextView textInfo;
        public ImageView image;
        public StateImageButton btnLock;
        public RunningAppInfo app;
    }
    
    public void setOnAppLockChangeListener(OnAppLockChangeListener onAppLockChangeListener) {
		this.onAppLockChangeListener = onAppLockChangeListener;
	}
    
    /**
     * Called after each tap with the row's package name and the button's state after the toggle.
     */
    public interface OnAppLockChangeListener{
    	public void onLockChange(String pkg,boolean locked);
    }

}
