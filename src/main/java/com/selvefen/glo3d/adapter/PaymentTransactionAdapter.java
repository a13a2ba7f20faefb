/*
 * Shows a list of payment transactions, one row each, with labelled status, amount, card type,
 * card number and date built as spannable text. The adapter keeps the list it is given rather than
 * a copy, so addItem and addItems change the caller's list. Each row's invoice button opens a web
 * page whose address is built from the signed-in user id and the transaction id.
 */
package com.selvefen.glo3d.adapter;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.PaymentTransactionPack;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.AlignSuperscriptSpan;

import java.util.List;

public class PaymentTransactionAdapter extends RecyclerView.Adapter<PaymentTransactionAdapter.PaymentTransactionViewHolder> {
	/**
	 * This is the caller's list itself. It must be non-null for addItem and addItems, even though
	 * getItemCount tolerates null.
	 */
	private final List<PaymentTransactionPack> data;
	private final AppCompatActivity mActivity;

	public PaymentTransactionAdapter(AppCompatActivity activity, List<PaymentTransactionPack> data) {
		this.data = data;
		mActivity = activity;
	}

	@Override
	public PaymentTransactionViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
		final View v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.viewholder_payment_transaction, viewGroup, false);
		return new PaymentTransactionViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final PaymentTransactionViewHolder holder, final int pos) {
		holder.bind(data.get(pos));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public int getItemCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	public void addItem(final PaymentTransactionPack data) {
		this.data.add(data);
		notifyItemInserted(getItemCount() - 1);
	}

	public void addItems(final List<PaymentTransactionPack> data) {
		// Replaces the contents rather than appending, then redraws every row.
		this.data.clear();
		this.data.addAll(data);
		notifyDataSetChanged();
	}

	public class PaymentTransactionViewHolder extends RecyclerView.ViewHolder {
		private final TextView tvStatus;
		private final TextView tvAmount;
		private final TextView tvCardType;
		private final TextView tvCardNo;
		private final TextView tvDate;
		private final Button btnInvoice;

		public PaymentTransactionViewHolder(final View v) {
			super(v);
			tvStatus = v.findViewById(R.id.tv_status);
			tvAmount = v.findViewById(R.id.tv_amount);
			tvCardType = v.findViewById(R.id.tv_card_type);
			tvCardNo = v.findViewById(R.id.tv_card_no);
			tvDate = v.findViewById(R.id.tv_date);
			btnInvoice = v.findViewById(R.id.btn_invoice);
		}

		private void bind(PaymentTransactionPack data) {
			// isSuccess chooses between "Successful" and "Declined", and below it also picks the
			// status color.
			SpannableString status = Utility.getTextLabeled("Status ", data.isSuccess() ? "Successful" : "Declined");
			SpannableString amount = Utility.getTextLabeled("Amount ", "USD$" + data.amount);

			SpannableString cardType = Utility.getTextLabeled("Card ", data.cardType);
			SpannableString cardNo = Utility.getTextLabeled("Card No", data.cardNo);
			SpannableString date = Utility.getTextLabeled("Date ", Utility.getDate(data.timestamp));

			// Offset 7 is the length of the label "Status ", so the color span starts after that
			// many characters and runs to the end. The first color is for a successful payment and
			// the second for a declined one.
			status.setSpan(new ForegroundColorSpan(data.isSuccess() ? 0xff2e7d32 : 0xffc62828), 7, status.length(), 0);
			// The span covers only the four characters of "USD$", located with indexOf in the
			// finished text.
			amount.setSpan(new AlignSuperscriptSpan(0.0f), amount.toString().indexOf("USD$"), amount.toString().indexOf("USD$") + "USD$".length(), 0);

			tvStatus.setText(status);
			tvAmount.setText(amount);
			tvCardType.setText(cardType);
			tvCardNo.setText(cardNo);
			tvDate.setText(date);

			btnInvoice.setOnClickListener(view -> {
				// The user id is read from AuthRef when the button is tapped, not when the row was
				// bound.
				String url = String.format("https://invoices.example/invoice/%s/%s", AuthRef.getInstance().getUserId(), data.id);
				Utility.openUrl(mActivity, url);
			});
		}
	}
}
