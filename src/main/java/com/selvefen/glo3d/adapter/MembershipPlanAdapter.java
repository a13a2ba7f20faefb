/*
 * Renders membership plans as cards in a RecyclerView on the pricing screen. Each row inflates one
 * card layout, and bind() then colours the card from the plan's colour string, builds one feature
 * row per feature and hooks the purchase button to PaymentHlp. After that, bind() marks the plan
 * whose title matches the membership stored in PrefManager and fills in the price and caption. The
 * stored membership and one shared PaymentHlp are set up once in the constructor and read by every
 * holder. Pay-as-you-go plans also get info icons that open an explanatory dialog.
 */
package com.selvefen.glo3d.adapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.PaymentHlp;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.payments.PricingActivity;
import com.selvefen.glo3d.datapack.MembershipPack;
import com.selvefen.glo3d.datapack.MembershipPlanDisplayPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MembershipPlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private PricingActivity mActivity;
    private List<MembershipPlanDisplayPack> data;
    /**
     * Loaded from PrefManager once, in the constructor, and compared by title on every bind.
     * bind() reads its title, so a stored membership must exist before any row is bound.
     */
    private MembershipPack mCurrentMemberShipPlan;
    /**
     * Shared instance used only for the canBuyCapture() check. The purchase click builds its own
     * PaymentHlp each time.
     */
    private PaymentHlp mPaymentHlp;

    public MembershipPlanAdapter(PricingActivity activity, List<MembershipPlanDisplayPack> data) {
        this.data = data;
        mActivity = activity;
        mCurrentMemberShipPlan = new PrefManager(mActivity).getMembership();
        mPaymentHlp = new PaymentHlp(mActivity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder viewHolder = null;

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View itemView = inflater.inflate(R.layout.viewholder_membership_plan, viewGroup, false);
        // There is a single row type, so the view type argument is ignored and every row uses the
        // same card layout.
        viewHolder = new MembershipPlanViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MembershipPlanViewHolder membershipPlanViewHolder = (MembershipPlanViewHolder) viewHolder;
        membershipPlanViewHolder.bind(data.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows, so the RecyclerView shows nothing instead of
        // failing on size().
        return data == null ? 0 : data.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when items are inserted before it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Always the default type, which matches the single layout inflated in onCreateViewHolder.
        return super.getItemViewType(position);
    }

    public void addItem(MembershipPlanDisplayPack note) {
        data.add(note);
        // The new item is at the old size: a list of 3 becomes 4 items, and position 3 is
        // notified.
        notifyItemInserted(getItemCount() - 1);
    }

    public void addAll(List<MembershipPlanDisplayPack> moveResults) {
        // Replaces the contents with a fresh copy instead of appending. The list passed to the
        // constructor is no longer referenced after this, and all rows are refreshed.
        data = new ArrayList<>();
        data.addAll(moveResults);
        notifyDataSetChanged();
    }


    public class MembershipPlanViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private TextView tvCurrentPlan;
        private TextView tvPlanName;
        private LinearLayout llFeatures;

        private View llLifeTime;
        private TextView tvPlanCostLifeTime;
        private Button btnPurchaseLifeTime;

        private MembershipPlanDisplayPack mMembershipPlanDisplayPack;

        public MembershipPlanViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once per holder and reused for every plan this holder is bound
            // to.
            cardView = (CardView) itemView.findViewById(R.id.root);
            tvCurrentPlan = (TextView) itemView.findViewById(R.id.tv_current_plan);
            tvPlanName = (TextView) itemView.findViewById(R.id.tv_plan_name);
            llFeatures = (LinearLayout) itemView.findViewById(R.id.ll_features);

            llLifeTime = itemView.findViewById(R.id.ll_life_time);
            tvPlanCostLifeTime = (TextView) itemView.findViewById(R.id.tv_plan_cost_life_time);
            btnPurchaseLifeTime = (Button) itemView.findViewById(R.id.btn_purchase_life_time);
        }

        private void bind(MembershipPlanDisplayPack savedPack) {

            mMembershipPlanDisplayPack = savedPack;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Dividing before multiplying truncates, for example 1080 px gives 360 * 2 = 720, and
            // 1000 px gives 333 * 2 = 666. The result caps the width of each feature line.
            int maxWidth = ((displayMetrics.widthPixels / 3) * 2);

            // Color.parseColor throws IllegalArgumentException when the colour string cannot be
            // parsed, so each plan needs a valid colour such as "#RRGGBB".
            int darkColor = Color.parseColor(mMembershipPlanDisplayPack.color);
            cardView.setCardBackgroundColor(darkColor);
            tvPlanCostLifeTime.setTextColor(darkColor);
            btnPurchaseLifeTime.setBackgroundColor(darkColor);

            GradientDrawable borderBg = new GradientDrawable();
            borderBg.setColor(Color.WHITE);
            borderBg.setStroke(Utility.dpToPx(mActivity, 1), darkColor);


            tvPlanName.setText(savedPack.title.toUpperCase());

            // Each tap passes the plan's priceMonthly, its title and the annual period constant to
            // decideToWhat.
            btnPurchaseLifeTime.setOnClickListener(view -> new PaymentHlp(mActivity).decideToWhat(
                    savedPack.priceMonthly,
                    savedPack.title,
                    PaymentHlp.Companion.getPERIOD_ANNUALLY()
            ));

            // a recycled holder still carries the previous item's feature rows
            llFeatures.removeAllViews();

            // Raw iterator: each element is cast to String, so a non-String entry would throw
            // ClassCastException.
            Iterator iterator = savedPack.features.iterator();
            while(iterator.hasNext()) {
                String feature = (String) iterator.next();
                TextView tvFeature = new TextView(mActivity);
                tvFeature.setTextColor(ContextCompat.getColor(mActivity, R.color.gray_primary));
                tvFeature.setText(feature);

                // 19 is Gravity.CENTER_VERTICAL (16) combined with Gravity.LEFT (3).
                tvFeature.setGravity(19); //center vertical
                tvFeature.setHeight(Utility.dpToPx(mActivity, 24));
                tvFeature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

                tvFeature.setSingleLine(false);
                tvFeature.setMaxWidth(maxWidth);

                // mutate() gives this row its own drawable state, so tinting it with the plan
                // colour does not change other users of the same resource.
                Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_circle_check_white_24dp).mutate();
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, darkColor);
                DrawableCompat.setTintMode(drawable, PorterDuff.Mode. SRC_IN);

                // info icon
                if (mMembershipPlanDisplayPack.isPayAsYouGo() && feature.contains("Number of captures")) {
                    // Only pay-as-you-go plans, and only feature text containing the
                    // case-sensitive substring "Number of captures", get the info icon and click
                    // handler.
                    Drawable infoIcon = ContextCompat.getDrawable(mActivity, R.drawable.ic_hs_info_white_24dp).mutate();
                    infoIcon = DrawableCompat.wrap(infoIcon);
                    DrawableCompat.setTint(infoIcon, 0xFF796EFF);
                    DrawableCompat.setTintMode(infoIcon, PorterDuff.Mode. SRC_IN);

                    // Check icon on the left, info icon on the right.
                    tvFeature.setCompoundDrawablesWithIntrinsicBounds(
                            drawable,   //left
                            null,       // top
                            infoIcon,   // right
                            null        // bottom
                    );

                    // The whole row is clickable, not just the icon.
                    tvFeature.setOnClickListener(view -> {
                        showPayAsYouGoInfo();
                    });
                } else {
                    tvFeature.setCompoundDrawablesWithIntrinsicBounds(
                            drawable,   //left
                            null,       // top
                            null,       // right
                            null        // bottom
                    );
                }

                tvFeature.setCompoundDrawablePadding(Utility.dpToPx(mActivity, 6));

                // Rows are added in the order of the plan's feature list.
                llFeatures.addView(tvFeature);
            }

            // Runs after the features are built. It decides the highlight and the visibility of
            // the purchase section before the price text is set.
            setupForCurrentPlanActive(darkColor);

            setupCostAndButtonCaption();
        }

        private void setupForCurrentPlanActive(int planDefaultColor) {

            // Defaults are reset on every bind because a recycled holder may have shown the
            // current plan last time.
            tvCurrentPlan.setVisibility(View.INVISIBLE);
            llLifeTime.setVisibility(View.VISIBLE);

            // If this plan is activated
            if (mCurrentMemberShipPlan.title.equalsIgnoreCase(mMembershipPlanDisplayPack.title)) {
                // Titles are matched case-insensitively. The matching card gets a background with
                // 16dp rounded corners, the plan colour as fill and a 4dp accent stroke.
                GradientDrawable borderBg = new GradientDrawable();
                borderBg.setColor(planDefaultColor);
                borderBg.setStroke(Utility.dpToPx(mActivity, 4), 0xFF796EFF);
                borderBg.setCornerRadius(Utility.dpToPx(mActivity, 16));

                cardView.setBackground(borderBg);

                tvCurrentPlan.setVisibility(View.VISIBLE);
                tvPlanName.setText(mMembershipPlanDisplayPack.title.toUpperCase());

                // The active plan shows no purchase section.
                llLifeTime.setVisibility(View.GONE);
            }

            // For pay-as-you-go this overrides the rule above: the section's visibility depends
            // only on canBuyCapture(), even when it is the active plan.
            if (mMembershipPlanDisplayPack.isPayAsYouGo()) {
                if (mPaymentHlp.canBuyCapture()) {
                    llLifeTime.setVisibility(View.VISIBLE);
                } else {
                    llLifeTime.setVisibility(View.GONE);
                }
            }
        }

        private void setupCostAndButtonCaption() {
            // The price from the pack is set first. Pay-as-you-go plans overwrite it below with
            // fixed text.
            btnPurchaseLifeTime.setText(mMembershipPlanDisplayPack.getPurchaseLifeTimeCaption());
            tvPlanCostLifeTime.setText(mMembershipPlanDisplayPack.getPriceLifeTimeDisplay());

            // additional instructions for pay-as-you-go
            if (mMembershipPlanDisplayPack.isPayAsYouGo()) {
                SpannableString ss1=  new SpannableString("Free+In-App Purchase");
                // The spans cover "Free" (0–4) and "+In-App Purchase" (4–20), so the whole
                // 20-character string is drawn at 80% size.
                ss1.setSpan(new RelativeSizeSpan(0.8f), 0,4, 0); // set size
                ss1.setSpan(new RelativeSizeSpan(0.8f), 4,ss1.length(), 0); // set size

                tvPlanCostLifeTime.setText(ss1);

                Drawable infoIcon = ContextCompat.getDrawable(mActivity, R.drawable.ic_hs_info_white_24dp).mutate();
                infoIcon = DrawableCompat.wrap(infoIcon);
                DrawableCompat.setTint(infoIcon, 0xFF796EFF);
                DrawableCompat.setTintMode(infoIcon, PorterDuff.Mode. SRC_IN);

                // Info icon on the right of the price, in the same accent colour as the feature
                // row icon.
                tvPlanCostLifeTime.setCompoundDrawablesWithIntrinsicBounds(
                        null,       //left
                        null,       // top
                        infoIcon,   // right
                        null        // bottom
                );
                tvPlanCostLifeTime.setCompoundDrawablePadding(Utility.dpToPx(mActivity, 6));

                // Tapping the price opens the same dialog as the "Number of captures" feature row.
                tvPlanCostLifeTime.setOnClickListener(view -> showPayAsYouGoInfo());
            }
        }

        private void showPayAsYouGoInfo() {
            // Null title, so the dialog shows only the message and a single "Got it" button.
            DialogHelper.showAlertDialog(mActivity, null,
                    "When you sign up, you start from this plan that offers 5 FULL FEATURE captures. "
                            + ""
                            + "Once you reach your capture limit, based on how many captures you need, you can choose to purchase 1, 5 or 10 capture packages at $10/capture or move to a higher plan that offers a larger number of captures. In general, our business plan is the cheapest plan per capture and the highest features.",
                    "Got it");
        }
    }
}
