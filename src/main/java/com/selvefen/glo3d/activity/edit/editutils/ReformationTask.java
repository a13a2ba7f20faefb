/*
 * Runs a chain of image adjustments on a temporary copy of the preview frame on a background
 * thread, and tells the parent's registered callbacks before and after. onPreExecute reports the
 * start with the current preview bitmap. doInBackground has the parent copy the preview, then
 * applies each nonzero adjustment from the reforms DTO in place on that copy, in a fixed order,
 * and ends with the filter pack. onPostExecute reports the finish and a preview change.
 * Cancellation is checked before each step, so a cancelled run stops after the adjustment in
 * progress.
 */
package com.selvefen.glo3d.activity.edit.editutils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.selvefen.glo3d.dto.ReformsDTO;
import com.selvefen.glo3d.utils.FilterHelper;

class ReformationTask extends AsyncTask<Void, Void, Void> {
	protected final ReformsDTO reformsDTO;
	protected final EditModelManager parent;
	private final String ext;

	public ReformationTask(final EditModelManager parent) {
		this.parent = parent;
		// The DTO reference is taken once here, so if the parent later replaces mReformsDTO with
		// another object, this task keeps using the old one.
		this.reformsDTO = parent.mReformsDTO;

		ext = parent.ext();
	}

	@Override
	protected void onPreExecute() {
		if (parent.mReformCallbacks != null) {
			Bitmap previewFrame = parent.getPreviewFrame();

			for (ReformCallback callback : parent.mReformCallbacks) {
				// Once the task is cancelled, the remaining callbacks are not told that a reform
				// started.
				if (isCancelled()) return;

				callback.onReformStart(previewFrame);
			}
		}
	}

	@Override
	protected Void doInBackground(Void... voids) {
		if (isCancelled()) {
			return null;
		}

		parent.copyPreview();
		// The path is read only after copyPreview returns, so it reflects whatever the copy left
		// in the parent.
		String tmpPreviewFrame = parent.tmpPreviewFrame;

		if (isCancelled()) {
			return null;
		}

		// A zero value skips that adjustment. Each call reads and writes the same file, so
		// adjustments stack in this order: glo, gamma, brightness, contrast, sharpness,
		// saturation, warmth.
		if (reformsDTO.getGlo() != 0) {
			parent.mImgProcessing.glo_(tmpPreviewFrame, tmpPreviewFrame, ext, reformsDTO.getGlo());
		}

		if (isCancelled()) {
			return null;
		}

		if (reformsDTO.getGamma() != 0) {
			parent.mImgProcessing.gamma_(tmpPreviewFrame, tmpPreviewFrame, ext, reformsDTO.getGamma());
		}

		if (isCancelled()) {
			return null;
		}

		if (reformsDTO.getBrightness() != 0) {
			parent.mImgProcessing.brightness_(tmpPreviewFrame, tmpPreviewFrame, ext, reformsDTO.getBrightness());
		}

		if (isCancelled()) {
			return null;
		}

		if (reformsDTO.getContrast() != 0) {
			parent.mImgProcessing.contrast_(tmpPreviewFrame, tmpPreviewFrame, ext, reformsDTO.getContrast());
		}

		if (isCancelled()) {
			return null;
		}

		if (reformsDTO.getSharpness() != 0) {
			parent.mImgProcessing.sharpness_(tmpPreviewFrame, tmpPreviewFrame, ext, reformsDTO.getSharpness());
		}

		if (isCancelled()) {
			return null;
		}

		if (reformsDTO.getSaturation() != 0) {
			parent.mImgProcessing.saturation_(tmpPreviewFrame, tmpPreviewFrame, ext, reformsDTO.getSaturation());
		}

		if (isCancelled()) {
			return null;
		}

		if (reformsDTO.getWarmth() != 0) {
			parent.mImgProcessing.warmth_(tmpPreviewFrame, tmpPreviewFrame, ext, reformsDTO.getWarmth());
		}

		if (isCancelled()) {
			return null;
		}

		// The filter pack is applied every time, last, on top of all the adjustments above.
		FilterHelper.applyFilter(parent.mImgProcessing, reformsDTO.getFilterPack(), tmpPreviewFrame, tmpPreviewFrame, ext);

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		if (parent.mReformCallbacks != null) {
			Bitmap previewFrame = parent.getPreviewFrame();

			for (ReformCallback callback : parent.mReformCallbacks) {
				if (isCancelled()) return;

				callback.onReformFinish(previewFrame);
				callback.onPreviewChange(previewFrame);
			}
		}
	}
}
