/*
 * Turns one membership plan read from a Firebase DataSnapshot into display strings and button
 * captions for a plan screen. fillFromDataSnapshot fills the fields first, and every getter then
 * parses the stored price strings again on each call. Before any price work, the display getters
 * check isComingSoon. A price of zero or less falls back to the raw text. A positive discount
 * makes the regular price come back struck through, and the discounted getters then supply the
 * styled price. isValid exposes isActive so callers can drop inactive plans.
 */
package com.selvefen.glo3d.datapack;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;

import com.selvefen.glo3d.PaymentHlp;
import com.selvefen.glo3d.view.AlignSuperscriptSpan;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;
import java.util.List;

public class MembershipPlanDisplayPack extends DataPack {
    public static final String COLOR                    = "color";
    public static final String DISCOUNTED_ANNUALLY      = "discountedAnnually";
    public static final String DISCOUNTED_MONTHLY       = "discountedMonthly";
    public static final String ID                       = "id";
    public static final String IS_ACTIVE                = "isActive";
    public static final String IS_COMING_SOON           = "isComingSoon";
    public static final String ORDER                    = "order";
    public static final String PRICE_ANNUALLY           = "priceAnnually";
    public static final String PRICE_MONTHLY            = "priceMonthly";
    public static final String TITLE                    = "title";
    public static final String LOWER_PLAN               = "lowerPlan";

    public String color;
    public List<String> features;
    public String discountedAnnually;
    public String discountedMonthly;
    public String id;
    public boolean isActive;
    public boolean isComingSoon;
    public String lowerPlan;
    public int order;
    public String priceAnnually;
    public String priceMonthly;
    public String title;

    @Exclude
    @Override
    public void fillFromDataSnapshot(DataSnapshot dataSnapshot) {
        // features is replaced by a fresh empty list on every fill; nothing in this method adds to
        // it.
        features = new ArrayList<>();

        color = tryParsString(dataSnapshot.child(COLOR).getValue());
        discountedAnnually = tryParsString(dataSnapshot.child(DISCOUNTED_ANNUALLY).getValue());
        discountedMonthly = tryParsString(dataSnapshot.child(DISCOUNTED_MONTHLY).getValue());
        id = tryParsString(dataSnapshot.child(ID).getValue());
        // isActive is passed true as the fallback, so it drives isValid and the result of a
        // missing flag depends on that fallback.
        isActive = tryParsBool(dataSnapshot.child(IS_ACTIVE).getValue(), true);
        isComingSoon = tryParsBool(dataSnapshot.child(IS_COMING_SOON).getValue(), false);
        lowerPlan = tryParsString(dataSnapshot.child(LOWER_PLAN).getValue());
        order = tryParsInt(dataSnapshot.child(ORDER).getValue());
        priceAnnually = tryParsString(dataSnapshot.child(PRICE_ANNUALLY).getValue());
        priceMonthly = tryParsString(dataSnapshot.child(PRICE_MONTHLY).getValue());
        title = tryParsString(dataSnapshot.child(TITLE).getValue());
    }

    @Exclude
    public SpannableString getPriceLifeTimeDisplay () {
        if (isComingSoon) {
            return new SpannableString("COMING SOON");
        }

        if (isPayAsYouGo()) {
            return new SpannableString("In-App Purchase");
        }

        // The cast drops the fraction, so "199.99" shows as 199. A zero or negative result falls
        // back to the raw priceAnnually text.
        int price = (int) tryParsFloat(priceAnnually);

        if (price <= 0) {
            return new SpannableString(priceAnnually);
        }

        String ret = String.valueOf(price);

        // With an annual discount, only the bare struck-through number is returned, without the
        // "USD$" prefix.
        if (hasDiscountedAnnually()) {
            return getExpireStyled(ret);
        }

        ret = "USD$" + ret;
        SpannableString sp = new SpannableString(ret);
        // The span range 0 to 4 covers exactly the four characters "USD$".
        sp.setSpan(new AlignSuperscriptSpan(0.99f), 0, 4, 0);
        return sp;
    }

    @Exclude
    public boolean isPayAsYouGo() {
        // Title matching ignores case, so "Trial" and "BASIC" both count as in-app purchase plans.
        return "pay as you go".equalsIgnoreCase(title) || "trial".equalsIgnoreCase(title) || "basic".equalsIgnoreCase(title);
    }

    @Exclude
    public SpannableString getPriceAnnuallyDisplay () {
        if (isComingSoon) {
            return new SpannableString("COMING SOON");
        }

        float price = tryParsFloat(priceAnnually);

        if (price <= 0) {
            return new SpannableString(priceAnnually);
        }

        // The annual price is shown per month: "119.88" gives 9.99 and is formatted "9.99". %.2f
        // uses the default locale, so the decimal separator follows the device.
        String ret = String.format("%.2f", price/12);

        return hasDiscountedAnnually() ? getExpireStyled(ret) : getFullStyled(ret);
    }

    @Exclude
    public SpannableString getDiscountedPriceAnnuallyDisplay () {
        if (isComingSoon) {
            return new SpannableString("COMING SOON");
        }

        // Unlike the regular annual getter, there is no zero-or-less branch here. The parsed value
        // is always divided by 12 and styled as a full monthly price.
        float price = tryParsFloat(discountedAnnually);

        String ret = String.format("%.2f", price/12f);

        return getFullStyled(ret);
    }

    @Exclude
    public SpannableString getPriceMonthlyDisplay () {
        if (isComingSoon) {
            return new SpannableString("COMING SOON");
        }

        float price = tryParsFloat(priceMonthly);

        if (price <= 0) {
            return new SpannableString(priceMonthly);
        }

        // String.valueOf keeps float formatting rather than two decimals, so 10 shows as "10.0"
        // and 9.99 as "9.99".
        String ret = String.valueOf(price);

        return hasDiscountedMonthly() ? getExpireStyled(ret) : getFullStyled(ret);
    }

    @Exclude
    public SpannableString getDiscountedPriceMonthlyDisplay () {
        if (isComingSoon) {
            return new SpannableString("COMING SOON");
        }

        float price = tryParsFloat(discountedMonthly);

        String ret = String.format("%.2f", price);

        return getFullStyled(ret);
    }

    @Exclude
    private SpannableString getFullStyled(String content) {
        // For example, "9.99" becomes "USD$9.99/Monthly". The currency prefix and everything from
        // the slash to the end get the superscript span.
        String ret = "USD$" + content + "/Monthly";
        SpannableString sp = new SpannableString(ret);
        sp.setSpan(new AlignSuperscriptSpan(0.99f), 0, 4, 0);
        // indexOf finds the first slash. The formatted numbers passed in contain none, so the span
        // starts at "/Monthly".
        sp.setSpan(new AlignSuperscriptSpan(0.99f), ret.indexOf("/"), ret.length(), 0);

        return sp;
    }

    @Exclude
    private SpannableString getExpireStyled(String content) {
        SpannableString sp = new SpannableString(content);
        // The strikethrough covers the whole string and, being exclusive at both ends, does not
        // spread to text inserted at its edges.
        sp.setSpan(new StrikethroughSpan(), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }

    @Exclude
    public boolean hasDiscountedAnnually () {
        // A discount counts as present only when its parsed value is strictly positive. The
        // display getters use this to choose between the struck-through and full styles.
        return tryParsFloat(discountedAnnually) > 0;
    }

    @Exclude
    public boolean hasDiscountedMonthly () {
        return tryParsFloat(discountedMonthly) > 0;
    }

    @Exclude
    public String getSubscribeMonthlyCaption() {
        float priceM = tryParsFloat(priceMonthly);

        // Any price of zero or less, including unparsable text, turns the button into a contact
        // prompt.
        return (priceM > 0) ? "Subscribe" : "Contact us";
    }

    @Exclude
    public String getSubscribeAnnuallyCaption() {
        float priceM = tryParsFloat(priceAnnually);

        return (priceM > 0) ? "Subscribe" : "Contact us";
    }

    @Exclude
    public String getPurchaseLifeTimeCaption() {
        // Spaces are removed before the case-insensitive comparison, so "Pay As You Go" can match
        // a space-free plan constant.
        if (title.replace(" ", "").equalsIgnoreCase(PaymentHlp.Companion.getPLANE_PAY_AS_YOU_GO()))
            return "Buy Credit";

        float priceM = tryParsFloat(priceAnnually);

        return (priceM > 0) ? "Buy Now" : "Contact us";
    }

    @Override
    public boolean isValid() {
        // The snapshot fallback for isActive is true, so this returns true unless the stored flag
        // parses to false.
        return isActive;
    }
}
