// Replacement for the afinal library's net.tsz.afinal.FinalBitmap (not served by any registry we reach):
// hands each call on to Universal Image Loader's ImageLoader, which AppApplication sets up.
package net.tsz.afinal;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FinalBitmap {
	private int loadingImage;

	private FinalBitmap() {
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	// Shown in the view while its picture loads.
	public FinalBitmap configLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	// The loader's thread pool is fixed by the ImageLoaderConfiguration AppApplication builds.
	public FinalBitmap configBitmapLoadThreadSize(int size) {
		return this;
	}

	// The code passes false only: the loads go on.
	public void setExitTasksEarly(boolean exitTasksEarly) {
	}

	public void display(ImageView imageView, String uri) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(loadingImage)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}

	public void clearMemoryCache() {
		ImageLoader.getInstance().clearMemoryCache();
	}

	public void clearDiskCache() {
		ImageLoader.getInstance().clearDiskCache();
	}
}
