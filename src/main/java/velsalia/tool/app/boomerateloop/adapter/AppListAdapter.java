/*
 * Backs a ListView of promoted apps, binding each AppInfo's name and icon into a row. The row
 * layout, exit style or splash style, is chosen once by the constructor flag. Rows are reused
 * through a ViewHolder stored in the view's tag, and icons are loaded by Glide.
 */
package velsalia.tool.app.boomerateloop.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import velsalia.video.maker.forandroidfreemakevideo.R;

import velsalia.tool.app.boomerateloop.promo.AppInfo;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public final class AppListAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    ArrayList<AppInfo> items = new ArrayList<>();

    int screenWidth;
    boolean showExitLayout;
    private Activity activity;

    /**
     * Because showExit is fixed for the adapter's lifetime, every row uses one layout, and
     * recycled views never need a type check.
     */
    public AppListAdapter(Activity activity, ArrayList<AppInfo> productArrayList, boolean showExit) {
        this.activity = activity;
        this.items = productArrayList;
        this.showExitLayout = showExit;
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        // Returns the position as an Integer, not the AppInfo at that position.
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        View view;
        ViewHolder myViewHolder;
        screenWidth = this.activity.getResources().getDisplayMetrics().widthPixels;

        // Views are inflated and their children looked up only when no recycled view is offered;
        // reused rows get their holder back from the tag.
        if (convertView == null) {
            if (showExitLayout) {
                view = LayoutInflater.from(this.activity).inflate(
                        R.layout.list_appstore_exit, parent, false);
            } else {
                view = LayoutInflater.from(this.activity).inflate(
                        R.layout.list_appstore_splash, parent, false);
            }

            myViewHolder = new ViewHolder();
            myViewHolder.logo = (ImageView) view.findViewById(R.id.imglogo);
            myViewHolder.name = (TextView) view.findViewById(R.id.txtname);
            myViewHolder.install = (TextView) view
                    .findViewById(R.id.txtInstall);

            // The blink animation is attached only when a row is first inflated, and reused rows
            // keep the animation they already have.
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.blink);
            myViewHolder.install.setAnimation(animation);

            view.setTag(myViewHolder);
        } else {
            view = convertView;
            myViewHolder = (ViewHolder) view.getTag();
        }

        myViewHolder.name.setText(items.get(position).applicationName);
        // Glide loads the icon into the reused ImageView on every bind, replacing whatever image
        // that recycled row showed before.
        Glide.with(activity)
                .load(this.items.get(position).iconLink)
                .centerCrop()
                .crossFade()
                .into(myViewHolder.logo);

        System.gc();

        return view;
    }

    static final class ViewHolder {
        ImageView logo;

        TextView name, install;
    }
}
