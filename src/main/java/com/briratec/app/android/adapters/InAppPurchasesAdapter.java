/*
 * Shows purchasable items in a list, each row with an icon, a title, a description and a price
 * frame. For each SKU, the product is looked up by product id. If it is already purchased or its
 * feature is on, the frame shows a check mark; otherwise it shows the price from the SKU in a
 * styled label. Rows are reused through a view holder kept in the view's tag.
 */
package com.briratec.app.android.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.customviews.CustomFontHelper;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.datastructures.Font;
import com.briratec.app.android.fragments.InAppPurchasesFragment;

public class InAppPurchasesAdapter extends ArrayAdapter<InAppPurchasesFragment.Sku> {

    public InAppPurchasesAdapter(Context context, InAppPurchasesFragment.Sku[] objects) {
        super(context, R.layout.in_app_purchases_item, objects);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InAppPurchasesFragment.Sku sku = getItem(position);

        Holder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.in_app_purchases_item, parent, false);
            holder = new Holder();
            holder.icon = (ImageView)convertView.findViewById(R.id.product_icon);
            holder.title = (TextView)convertView.findViewById(R.id.product_title);
            holder.description = (TextView)convertView.findViewById(R.id.description);
            holder.priceFrame = (FrameLayout)convertView.findViewById(R.id.price_frame);
            convertView.setTag(holder);
        }  else {
            holder = (Holder) convertView.getTag();
        }

        // If no product matches the id, the icon and price frame are left as they are, and only
        // the title and description are set.
        InAppPurchasesFragment.Product product = InAppPurchasesFragment.Product.getProductFromProductId(sku.getProductId());
        if (product != null) {
            holder.icon.setImageResource(product.getIconResId());

            // A reused row still holds the previous mark or price, so the frame is emptied before
            // a new child view is added.
            holder.priceFrame.removeAllViews();
            // Checks if a Product has already been purchased or if its feature has been turned on.
            if (product.isPurchased() || product.getFeature().isEnabled()) {
                ImageView mark = new ImageView(getContext());
                mark.setImageResource(R.drawable.icon_check);
                holder.priceFrame.addView(mark);
            } else {
                TypefaceTextView price = new TypefaceTextView(getContext());
                CustomFontHelper.setTypefaceFromName(price, Font.OPEN_SANS.getName(), getContext());
                price.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                price.setText(sku.getPrice());
                price.setBackgroundResource(R.drawable.image_buynow_box);
                price.setGravity(Gravity.CENTER);
                holder.priceFrame.addView(price);
            }
        }
        holder.title.setText(sku.getTitle());
        holder.description.setText(sku.getDescription());

        return convertView;
    }

    private class Holder {
        private ImageView icon;
        private TextView title;
        private TextView description;
        private FrameLayout priceFrame;
    }
}
