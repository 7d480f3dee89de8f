/*
 * Runs a scratch card on a SurfaceView. A cover image is loaded into a mutable bitmap with a
 * transparent border half a brush wide. A second image with centred text is kept as a pixel array.
 * Touches are mapped from view to bitmap coordinates, and Brush spreads each stroke into stamps.
 * Each stamp copies a round block of the hidden pixels onto the cover, and drawCanvas scales and
 * centres the result on the surface. Each stamp also marks one cell of a 10×10 grid; enough marked
 * cells in its central disc fire the listener's onOpen once, and the first marked cell fires
 * onScratched.
 */
package com.ralvotro.creatore.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Constants;

/**
 * スクラッチSurfaceView
 */
public class ScratchPaintView extends SurfaceView 
		implements SurfaceHolder.Callback {
	
	//DEBUG
	private static final String TAG = ScratchPaintView.class.getSimpleName();
	
	/** 筆サイズ */
	public int mBrushSize;
	
	/** 筆サイズ（半分） */
	public int mBrushHalf;
	
	/** ビットマップ */
	private Bitmap mCanvasBitmap;
	/** 塗色ピクセルデータ */
	private int[] mPaintPixels;
	/** 描画用バッファ */
	private int[] mDrawBuffer;
	/** キャンバス用バッファ */
	private int[] mCanvasBuffer;
	/** 筆のスタイル */
	private int[] mBrushStyle;
	/** キャンバスの幅 */
	private int mCanvasWidth;
	/** キャンバスの高さ */
	private int mCanvasHeight;
	/** キャンバスペイント */
	private Paint mCanvasPaint;
	/** 使用済み・塗色不可 */
	private boolean mUsed;
	/** 使用済みビットマップ */
	private Bitmap mUsedBitmap;
	/** ホルダー */
	private SurfaceHolder mHolder;
	/** 縮小行列 */
	private Matrix mMatrix;
	/** 縮小値 */
	private float mScale;
	/** 縦オフセット */
	private int mOffsetY;
	/** 横オフセット */
	private int mOffsetX;
	/** 表面塗色可 */
	private boolean mPaintEnabled;
	/** スクラッチ済結果 */
	private int[][] mScratched;
	/** スクラッチ数 */
	private int mScratchCount;
	/** スクラッチ閾値 */
	private int mScratchThreshold;
	/** スクラッチ開封フラグ */
	private boolean mScratchOpened;
	/** スクラッチ判定の分割数 */
	private static final int ScratchSize = 10;
	/** スクラッチ開封リスナ */
	private OnScratchListener mOnScratchListener;
	/** コールバック（スクラッチ開始） */
	private boolean mCallbacked;
	/** スクラッチ開封 */
	private boolean mOpend;

	/**
	 * Every constructor ends in initSurface, so the bitmaps, brush mask and surface callback are
	 * set up however the view is created.
	 */
	public ScratchPaintView(Context context) {
		super(context);
		initSurface(context);
	}
	
	public ScratchPaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSurface(context);
	}
	
	public ScratchPaintView(Context context, AttributeSet attrs, 
			int defStyle) {
		super(context, attrs, defStyle);
		initSurface(context);
	}
	
	/**
	 * Sets mBrushSize to 0 before initBitmaps so that createFramedBitmap derives it from the cover
	 * width. The mask array is sized only after that call, because the size is unknown before it.
	 */
	private void initSurface(Context context) {
		/** 筆サイズ初期化 */
		mBrushSize = 0;
		/** スクラッチ開封フラグ初期化 */
		mScratchOpened = false;
		/** ビットマップの生成 */
		initBitmaps(context);
		/* 筆データの設定 */
		mBrushStyle = new int[mBrushSize * mBrushSize];
		int pos = 0;
		// Mask values for each mBrushSize×mBrushSize cell: 0 inside the circle of radius
		// mBrushHalf takes the paint pixel, 1 outside keeps the canvas pixel, so the brush is
		// round. With a 500 px cover, size is 100, half is 50 and r is 2500.
		float r = mBrushHalf * mBrushHalf;
		for (int y = 0; y < mBrushSize; y++) {
			for (int x = 0; x < mBrushSize; x++) {
				float dx = mBrushHalf - x;
				float dy = mBrushHalf - y;
				if ((dx * dx + dy * dy) > r) {
					mBrushStyle[pos] = 1;
				}
				
				pos++;
			}
		}
		mUsedBitmap = null;
		mUsed = false;
		/* 表面塗色可 */
		mPaintEnabled = true;
		
		/* サーフェスホルダ */
		mHolder = getHolder();
		// A transparent surface drawn on top of the window lets the bitmap's transparent border,
		// and anything not yet painted, show what lies beneath.
		mHolder.setFormat(PixelFormat.TRANSPARENT);
		mHolder.addCallback(this);
		setFocusable(true);
		requestFocus();
		setZOrderOnTop(true);
		
		/* 筆の生成 */
	    mBrush = new Brush();
	}
	
	/**
	 * スクラッチ状態変化リスナ
	 *
	 */
	public interface OnScratchListener {
		/**
		 * スクラッチ開封
		 */
		public void onOpen();
		
		/**
		 * スクラッチ開始
		 */
		public void onScratched();
	}
	
	/**
	 * スクラッチ開封リスナの設定
	 * @param onScratchListener
	 */
	public void setOnScratchListener(OnScratchListener onScratchListener) {
		mOnScratchListener = onScratchListener;
	}
	
	/**
	 * ビットマップの生成
	 */
	public void initBitmaps(Context context) {
		/* キャンバスペイントの設定 */
		mCanvasPaint = new Paint();
		// Rebuilds the cover and resets the grid, counter and callback flag. It also sets the
		// hidden pixels to null, so draw does nothing until setScratchText or open runs again.
		mCanvasPaint.setStyle(Paint.Style.FILL);
		
		/* 塗色ペイントBitmapの解放 */
		if (mCanvasBitmap != null) {
			mCanvasBitmap.recycle();
		}
		/* 塗色ペイントBitmapの生成 */
		mCanvasBitmap = createFramedBitmap(context, R.drawable.scratch_cover);		
		/* 塗色ペイントデータのnull */
		mPaintPixels = null;
		/* キャンバスサイズの設定 */
		mCanvasWidth = mCanvasBitmap.getWidth();
		mCanvasHeight = mCanvasBitmap.getHeight();
		/* 塗色描画用バッファ */
		mDrawBuffer = new int[mBrushSize * mBrushSize];
		// Both buffers hold one brush block, brushSize × brushSize ints in rows of brushSize.
		mCanvasBuffer = new int[mBrushSize * mBrushSize];
		
		/* スクラッチ閾値設定 */
		mScratchThreshold = 0;
		// The grid is indexed [x][y]. With 10 cells, crc is 25: cells whose squared offset from
		// (5,5) exceeds 25 start at 1 and never count. That leaves 79 counting cells, and the
		// threshold becomes 79 * 3 / 10 = 23 cells.
		mScratched = new int[ScratchSize][ScratchSize];
		int crc = (ScratchSize * ScratchSize) / 4;
		for (int y = 0; y < ScratchSize; y++) {
			for (int x = 0; x < ScratchSize; x++) {
				int x1 = x - 5;
				int y1 = y - 5;
				if ((x1 * x1 + y1 * y1) > crc) {
					mScratched[x][y] = 1;
				} else {
					mScratched[x][y] = 0;
					mScratchThreshold++;
				}
			}
		}
		/* スクラッチ閾値設定 */
		mScratchThreshold = mScratchThreshold * 3 / 10;
		mScratchCount = 0;
		mCallbacked = false;
	}
	
	/**
	 * テキスト読込用枠付Bitmap作成(筆の分拡大）
	 * @param context
	 * @param resId
	 * @return {@link Bitmap}テキスト読込用枠付Bitmap
	 */
	private Bitmap createFramedBitmap(Context context, int resId) {
		// The brush size is fixed by the first image decoded, e.g. a 500 px wide cover gives a 100
		// px brush and a half of 50. The result is that many pixels larger in each dimension, with
		// the image placed half a brush in and a transparent border.
		Bitmap image = BitmapFactory.decodeResource(context.getResources(), resId);	
		if (mBrushSize == 0) {
			mBrushSize = image.getWidth() / 5;
			mBrushHalf = mBrushSize / 2;
		}
		int width = image.getWidth() + mBrushSize;
		int height = image.getHeight() + mBrushSize;
		Bitmap framed = Bitmap.createBitmap(width, height, 
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(framed);
		Paint paint = new Paint();
		canvas.drawBitmap(image, mBrushHalf, 
				mBrushHalf, paint);
		image.recycle();
		/* テキスト用Bitmapの返却 */
		return framed;
	}
	
	/**
	 * スクラッチテキストの設定
	 * @param context
	 * @param text
	 */
	public void setScratchText(Context context, String text) {
		// The hidden layer is framed the same way as the cover and its text is drawn in. Only its
		// pixel array is kept, so the bitmap is recycled at once.
		Bitmap textBitmap = createFramedBitmap(context, R.drawable.scratch_back);
		/* テキストBitmapの準備 */
		drawScratchText(textBitmap, text);
		/* 塗色ピクセルの取得 */
		mPaintPixels = getPixels(textBitmap);
		textBitmap.recycle();
	}
	
	/**
	 * スクラッチの開封
	 * @param text
	 */
	public void open(Context context, String text) {
		// Builds the hidden layer like setScratchText, then paints all of it over the cover and
		// turns painting off. The change reaches the screen on the next drawCanvas.
		Bitmap textBitmap = createFramedBitmap(context, R.drawable.scratch_back);
		/* テキストBitmapの準備 */
		drawScratchText(textBitmap, text);
		/* 塗色ピクセルの取得 */
		mPaintPixels = getPixels(textBitmap);
		
		/* 塗色ペイントへの描画 */
		Canvas canvas = new Canvas(mCanvasBitmap);
		canvas.drawBitmap(textBitmap, 0f, 0f, mCanvasPaint);
		textBitmap.recycle();
		/* 塗色可の変更 */
		mPaintEnabled = false;
	}
	
	/**
	 * 使用済みの設定
	 * @param bitmap
	 */
	public void setUsed(Bitmap bitmap) {
		/* 使用済み・塗色不可 */
		mUsed = true;
		/* 使用済Bitmapの準備（筆の分縮小）*/
		mUsedBitmap = Bitmap.createScaledBitmap(
				bitmap, 
				mCanvasBitmap.getWidth() - mBrushHalf * 2, 
				mCanvasBitmap.getHeight() - mBrushHalf * 2, false);
		/* 塗色ペイントへの描画 */
		Canvas canvas = new Canvas(mCanvasBitmap);
		// Scaled to the canvas less a whole brush and placed half a brush in, the picture covers
		// exactly the area the cover image fills inside the border. mUsed then makes the touch
		// handler refuse events.
		canvas.drawBitmap(mUsedBitmap, mBrushHalf, 
				mBrushHalf, mCanvasPaint);
		drawCanvas();
	}
	
	/**
	 * スクラッチテキストの描画
	 * @param textBitmap
	 * @param text
	 */
	private void drawScratchText(Bitmap textBitmap, String text) {	
		/* 画面キャンバスの準備 */
		Canvas canvas = new Canvas(textBitmap);
		/* textSizeの算定 */
		int textSize = (int) ((float) mCanvasWidth / 600f * Constants.SCRATCH_TEXT_SIZE);
		/* ペイントの準備 */
		Paint tPaint = new Paint();
		tPaint.setTextSize(textSize);
		tPaint.setColor(Color.RED);
		// Lays the text out in the middle three fifths of the width. For a 600 px wide bitmap, x
		// is 120 and the layout runs from 120 to 480.
		int x = canvas.getWidth() / 5;
		/* TextPaintの準備 */
		int maxWidth = x * 3;
		int wp = x;
		// The text size follows the canvas width against a 600 px reference: 600 px uses
		// SCRATCH_TEXT_SIZE as is, and 1200 px doubles it.
		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(textSize);
		textPaint.setColor(Color.RED);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		/* StaticLayoutの準備 */
		StaticLayout staticLayout = new StaticLayout(
				text, textPaint, maxWidth, 
				Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
		/* text縦位置算定 */
		int th = staticLayout.getHeight();
		// Centres the text block vertically. If the text is taller than the bitmap, hp is negative
		// and the text starts above the top.
		int hp = (canvas.getHeight() - th) / 2;
		/* テキスト描画 */
		canvas.save();
		canvas.translate(wp, hp);
		staticLayout.draw(canvas);
		canvas.restore();
	}
	
	/**
	 * 解放
	 */
	public void release() {
		// After this, draw and drawCanvas return early on their null checks until initBitmaps
		// builds a new cover.
		if (mCanvasBitmap != null) {
			mCanvasBitmap.recycle();
			mCanvasBitmap = null;
		}
		mDrawBuffer = null;
		mCanvasBuffer = null;
		mPaintPixels = null;
		mUsedBitmap = null;
	}
	
	/**
	 * 筆
	 */
	private Brush mBrush;
	/**
	 * Holds the last stamped position and whether the finger is down. The -999 start values are
	 * never used, because move returns until down has set real ones.
	 */
	private class Brush {
		int mPrevX;
		int mPrevY;
		boolean mDown;
		
		public Brush() {
			mPrevX = -999;
			mPrevY = -999;
			mDown = false;
		}
		
		/**
		 * 筆を置く
		 * @param x
		 * @param y
		 */
		public void down(int x, int y) {
			// Stamps at once, so a tap with no movement still scratches.
			mPrevX = x;
			mPrevY = y;
			mDown = true;
			draw(x, y);
		}
		
		/**
		 * 筆の移動
		 * @param x
		 * @param y
		 */
		public void move(int x, int y) {
			if (!mDown) {
				return;
			}
			int dx = Math.abs(mPrevX - x);
			int dy = Math.abs(mPrevY - y);
			// Moves of under 8 px on both axes are stamped directly, with no interpolation.
			if ((dx < 8) && (dy < 8)) {
				draw(x, y);
				mPrevX = x;
				mPrevY = y;
				return;
			}
			/* 離れた点の間を8ピクセル刻みで補間 */
			if (dx > dy) {
				int t = 8;
				if (x < mPrevX) {
					t = - t;
				}
				// The target itself is not stamped here. It becomes the start of the next move.
				for (int px = mPrevX; Math.abs(px - x) >= 8; px += t) {
					int py = mPrevY + (y - mPrevY) * (px - mPrevX) / (x - mPrevX);
					draw(px, py);
				}
			} else {
				int t = 8;
				if (y < mPrevY) {
					t = - t;
				}
				for (int py = mPrevY; Math.abs(py - y) >= 8; py += t) {
					int px = mPrevX + (x - mPrevX) * (py - mPrevY) / (y - mPrevY);
					draw(px, py);
				}
			}
			mPrevX = x;
			mPrevY = y;
		}
		
		/**
		 * 筆を離す
		 */
		public void up() {
			mDown = false;
		}
	}
	
	/**
	 * 筆の描画
	 * @param x
	 * @param y
	 */
	public void draw(int x, int y) {
		/* 塗ピクセルまたはビットマップなし */
		if (mPaintPixels == null || mCanvasBitmap == null) {
			// Nothing is stamped before hidden pixels exist or after release.
			return;
		}
		
		/* キャンバス内の判定 */
		if ((x < 0) || (x >= mCanvasWidth - mBrushSize) 
				|| (y < 0) || (y >= mCanvasHeight - mBrushSize)) {
			return;
		}
		
		/* 指定点の既塗ピクセル取り出し */
		mCanvasBitmap.getPixels(mCanvasBuffer, 0, mBrushSize, 
				x, y, mBrushSize, mBrushSize);
		
		/* バッファ作成 */
		int pos = 0;
		// The bounds test keeps the whole block inside the bitmap. The hidden pixels are read with
		// mCanvasWidth as row stride, as an image of the canvas's size.
		for (int yy = 0; yy < mBrushSize; yy++) {
			for (int xx = 0; xx < mBrushSize; xx++) {
				/* 塗ピクセル取り出し */
				if (mBrushStyle[pos] == 0) {
					mDrawBuffer[pos] = mPaintPixels[
					    xx + x + (yy + y) * mCanvasWidth];
				/* 現在ピクセル取り出し */
				} else {
					mDrawBuffer[pos] = mCanvasBuffer[pos];
				}
				pos++;
			}
		}
		
		/* ピクセル設定 */
		mCanvasBitmap.setPixels(mDrawBuffer, 0, mBrushSize, 
				x, y, mBrushSize, mBrushSize);
		
		/* 0-9までの区画に変換 */
		int sx = x * ScratchSize / mCanvasWidth;
		int sy = y * ScratchSize / mCanvasHeight;
		if (sx < ScratchSize && sy < ScratchSize) {
			if (mScratched[sx][sy]  == 0) {
				mScratchCount++;
				mScratched[sx][sy] = 1;
			}
		}
	}
	
	/**
	 * CANVASから画面へ反映（描画）
	 */
	public void drawCanvas() {
		// The bitmap is drawn through mMatrix, which setViewSize builds.
		if (mCanvasBitmap != null && mHolder != null) {
			Canvas canvas = mHolder.lockCanvas();
			// No surface yet or any more: surfaceCreated draws the canvas once there is one.
			if (canvas != null) {
				canvas.drawBitmap(mCanvasBitmap, mMatrix, mCanvasPaint);
				mHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
	
	/**
	 * 塗色ビットマップのピクセル値をバッファへ読取
	 * @param bitmap
	 * @return ピクセル値
	 */
	private int[] getPixels(Bitmap bitmap) {
		// Row-major ARGB ints: the pixel at (x, y) sits at x + y * w.
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] buffer = new int[w * h];
		bitmap.getPixels(buffer, 0, w, 0, 0, w, h);
		return buffer;
	}
	
	/**
	 * サイズの設定
	 */
	private void setViewSize() {
		// Fits the canvas inside the view and centres it. For a 1080×1920 view and a 600×600
		// canvas, the scale is min(1.8, 3.2) = 1.8, the image is 1080×1080, and offsetY is 420.
		// Scaling comes before translating, so the offsets are in view pixels.
		int w = getWidth();
		int h = getHeight();
		mOffsetX = 0;
		mOffsetY = 0;
		float scalex = (float) w / mCanvasWidth;
		float scaley = (float) h / mCanvasHeight;
		mScale = scalex < scaley? scalex : scaley;
		int sw = (int) (mCanvasWidth * mScale);
		int sh = (int) (mCanvasHeight * mScale);
		if (w > sw) {
			mOffsetX = (w - sw) / 2;
		}
		if (h > sh) {
			mOffsetY = (h - sh) / 2;
		}
		mMatrix = new Matrix();
		mMatrix.postScale(mScale, mScale);
		mMatrix.postTranslate(mOffsetX, mOffsetY);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Layout and redraw depend on the surface size, so both surface callbacks recompute them.
		mHolder = holder;
		setViewSize();
		drawCanvas();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mHolder = holder;
		setViewSize();
		drawCanvas();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Without a holder, drawCanvas skips locking until the next surfaceCreated.
		mHolder = null;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return onSingleTouchEvent(event);
	}
	
	/**
	 * @param event
	 * @return SINGLE TOUCH CONTROL
	 */
	private boolean onSingleTouchEvent(MotionEvent event) {
		/* 使用済み */
		if (mUsed) {
			// Returning false means the view takes no later events of this gesture.
			return false;
		}
		
		switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    	/* 塗色可の場合 */
	    	if (mPaintEnabled) {
		        // Undoes the matrix and centres the block on the finger. With scale 1.8, offsetY
		        // 420, half 50 and a touch at (540, 960), this gives (250, 250), a block centred
		        // on (300, 300).
		        float x = event.getX() / mScale;
		        float y = event.getY() / mScale;
		        int ix = (int) (x - mOffsetX / mScale) - mBrushHalf;
		        int iy = (int) (y - mOffsetY / mScale) - mBrushHalf;
		        /* 筆を置く */
		        mBrush.down(ix, iy);
		        drawCanvas();
	    	}
	        break;
	    case MotionEvent.ACTION_UP:
	    	/* 筆を離す */
	    	mBrush.up();
	        break;
	    case MotionEvent.ACTION_MOVE:
	    	/* 塗色可の場合 */
	    	if (mPaintEnabled) {
		        float x = event.getX() / mScale;
		        float y = event.getY() / mScale;
		        int ix = (int) (x - mOffsetX / mScale) - mBrushHalf;
		        int iy = (int) (y - mOffsetY / mScale) - mBrushHalf;
		        /* 筆を移動 */
		        mBrush.move(ix, iy);
		        drawCanvas();
	    	}
	        break;
	    default:
	        break;
		}
		/* スクラッチ開封確認 */
		if (!mScratchOpened && mScratchCount >= mScratchThreshold) {
			Log.d("DEBUG", "Scratch Open");
			/* スクラッチ開封を通知 */
			if (mOnScratchListener != null) {
				mOnScratchListener.onOpen();
			}
			mScratchOpened = true;
		}
		// mCallbacked is set only once a listener has been told, so a listener set later still
		// gets onScratched.
		if (mScratchCount > 0 && mPaintEnabled && !mCallbacked) {
			if (mOnScratchListener != null) {
				mOnScratchListener.onScratched();
				mCallbacked = true;
			}
		}
		
	    // Consuming the down event is what makes move and up events arrive.
	    return true;
	}
}
