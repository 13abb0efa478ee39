/*
 * Builds the view for each node of a TreeNode-based tree of podcast channels, shows and files.
 * itemType picks the indentation (channel 10dp, show 30dp, file or dummy 60dp) and the icon:
 * channels and shows get a tinted folder, files load their image through Glide, and dummy entries
 * get a tinted error icon. Text is always tinted with the app's main color. Any other type keeps
 * zero left margin and the layout's own image.
 */
package com.weltera.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.unnamed.b.atv.model.TreeNode;

public class PodcastItemViewHolder extends TreeNode.BaseNodeViewHolder<PodcastItemViewHolder.TreeImageItem> {
    private Util util;
    GlobalAppClass appConfig;

    public PodcastItemViewHolder(Context context) {
        super(context);
        appConfig = (GlobalAppClass) context.getApplicationContext();
        this.util = new Util(context);
    }

    @Override
    public View createNodeView(TreeNode node, TreeImageItem value) {
        LayoutInflater inflater = LayoutInflater.from(context);

        final View view = inflater.inflate(R.layout.podcast_item_node, null, false);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // itemType must be non-null, because calling equals on null throws a NullPointerException
        // before any view is returned.
        if (value.itemType.equals("channel")) {
            layoutParams.leftMargin = util.dpToPx(context, 10);
        }
        else if (value.itemType.equals("show")) {
            layoutParams.leftMargin = util.dpToPx(context, 30);
        }
        else if (value.itemType.equals("file") || value.itemType.equals("dummy")) {
            layoutParams.leftMargin = util.dpToPx(context, 60);
        }
        view.setLayoutParams(layoutParams);

        TextView text = view.findViewById(R.id.item_text);
        text.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        text.setText(value.itemText);

        ImageView image = view.findViewById(R.id.item_image);
        if (value.itemType.equals("channel") || value.itemType.equals("show")) {
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.folder));
            image.setColorFilter(Color.parseColor("#" + appConfig.colors.main), PorterDuff.Mode.SRC_ATOP);
        }
        else if (value.itemType.equals("file")) {
            Glide.with(context)
                    .load(value.itemImageUrl)
                    .placeholder(appConfig.albumArtDefaultDrawable)
                    .into(image);
        }
        else if (value.itemType.equals("dummy")) {
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.error));
            image.setColorFilter(Color.parseColor("#" + appConfig.colors.main), PorterDuff.Mode.SRC_ATOP);
        }

        return view;
    }

    /**
     * The value carried by each tree node; the caller fills the public fields, and itemType
     * controls both margin and icon.
     */
    public static class TreeImageItem {
        public String itemType, itemId, itemText, itemImageUrl;
    }
}
