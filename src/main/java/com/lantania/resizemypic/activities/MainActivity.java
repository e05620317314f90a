/*
 * Lets the user pick a picture through a content chooser, loads it with its orientation applied,
 * shows it, and offers resizing to listed or custom dimensions and sharing. A picked URI arrives
 * in onActivityResult and goes to setImage, which decodes on a new thread, frees the old image,
 * builds a BitmapImage and hands its bitmap to setImageViewBitmap. Loader and resize threads share
 * the fields image and imageUri with the UI thread; view changes and toasts are always posted with
 * runOnUiThread, and a few methods synchronize on the activity. After a resize, imageUri points at
 * the saved file, so Share and the info toast use it. Button and area sizes are scaled from the
 * screen size at creation, and banner and interstitial ads load at start.
 */
package com.lantania.resizemypic.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lantania.resizemypic.R;
import com.lantania.resizemypic.Utils;
import com.lantania.resizemypic.image.BitmapImage;
import com.lantania.resizemypic.image.Resolutions;

import java.util.List;

public class MainActivity extends Activity {

    private static final String TAG = MainActivity.class.getName();

    /**
     * Request code passed to startActivityForResult in onActionOpen and matched again in
     * onActivityResult.
     */
    private static final int SELECT_PICTURE = 0x101;
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

    /**
     * True while the picture chooser is open, so further calls to onActionOpen do nothing;
     * onActivityResult clears it for every result, including a cancel.
     */
    private boolean interfaceBlocked;

    /**
     * Current image, written by the loader and resize threads and read on the UI thread; null
     * before the first load and between freeImageViewBitmap and the new build.
     */
    private BitmapImage image;
    private ImageView imageView;

    /**
     * Picked content URI, or after a resize the URI parsed from the saved file's path; Share sends
     * it and the info toast names it.
     */
    private Uri imageUri;
    ImageView Open,Resize,Share,Back;
    /**
     * Screen size in pixels, read once in onCreate and used by gethight and getwidth.
     */
    int width,height;

    InterstitialAd mInterstitialAd;
    /**
     * Last interstitial request, kept so onAdFailedToLoad can retry with it.
     */
    AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Width and height must be set before initializeImageView, which sizes every button and
        // area from them.
        Display disp = getWindowManager().getDefaultDisplay();
        width =disp.getWidth();
        height =disp.getHeight();
        initializeAdmob();
        initializeImageView();
        // A URI already held in the static Utils.imageUri is loaded as soon as the activity
        // starts.
        if(Utils.imageUri !=null){
            System.out.println("www not null");
            setImage(Utils.imageUri);
        }
    }

    // Scales a size given for a 1280px-high reference screen to the current screen height.
    public int gethight(int val){
        // Multiplying before dividing keeps integer precision: on an 800-high screen gethight(85)
        // = 68000/1280 = 53.
        return height * val / 1280;
    }

    /**
     * Scales a size given for a 720px-wide reference screen to the current screen width. On a
     * 1080-wide screen, getwidth(35) gives 1080*35/720 = 52.
     */
    public int getwidth(int val){
        return width * val / 720;
    }


    private void initializeImageView() {
        imageView = (ImageView) findViewById(R.id.imageView);
        Open = (ImageView) findViewById(R.id.ivOpen);
        Resize=(ImageView) findViewById(R.id.ivResize);
        Share=(ImageView) findViewById(R.id.ivShare);
        Back=(ImageView) findViewById(R.id.ivBack);

        // Sizes below are derived from the screen height and left margins from its width. On a
        // 1920-high screen gethight(100) = 1920*100/1280 = 150 px, so the buttons stay square.
        LinearLayout.LayoutParams ll =(LinearLayout.LayoutParams)Open.getLayoutParams();
        ll.height=gethight(100);
        ll.width=gethight(100);
        ll.leftMargin=getwidth(55);


        // Back gets a smaller square than the other three buttons and keeps its layout margin.
        LinearLayout.LayoutParams ll1 =(LinearLayout.LayoutParams)Back.getLayoutParams();
        ll1.height=gethight(85);
        ll1.width=gethight(85);

        LinearLayout.LayoutParams ll2 =(LinearLayout.LayoutParams)Resize.getLayoutParams();
        ll2.height=gethight(100);
        ll2.width=gethight(100);
        ll2.leftMargin=getwidth(35);


        LinearLayout.LayoutParams ll3 =(LinearLayout.LayoutParams)Share.getLayoutParams();
        ll3.height=gethight(100);
        ll3.width=gethight(100);
        ll3.leftMargin=getwidth(35);



        // The image area and bottom bar are scaled by height; the casts require both to sit in a
        // RelativeLayout and throw otherwise.
        RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        prm.height =gethight(955);

        RelativeLayout.LayoutParams prm1 = (RelativeLayout.LayoutParams) findViewById(R.id.lbottom).getLayoutParams();
        prm1.height =gethight(115);


        // Tapping the image opens the chooser when nothing is loaded, otherwise shows the info
        // toast again.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onImageViewClicked();
            }
        });

        Open.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                onActionOpen();
            }
        });

        Resize.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // A new listener is set on every tap and shows the interstitial as soon as any
                // load completes; one that has already loaded is shown now. A failed load retries
                // with the same request.
                mInterstitialAd.setAdListener(new AdListener(){
                    public void onAdFailedToLoad(int errorCode){
                        super.onAdFailedToLoad(errorCode);
                        mInterstitialAd.loadAd(adRequest);

                    }
                    public void onAdLoaded(){
                        super.onAdLoaded();
                        mInterstitialAd.show();
                    }                            });
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                // The resolution dialog opens whether or not an ad was shown.
                onActionResize();
            }
        });

        Share.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                onActionShare();
            }
        });


        Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which also clears Utils.imageUri.
                finish();
            }
        });
    }

    private void onImageViewClicked() {
        if (image == null) {
            showInfo(getString(R.string.select_image));
            onActionOpen();
            System.out.println("www image == null");
        } else {
            showImageInfo();
        }
    }

    private void showImageInfo() {
        // Read once into a local so a thread nulling the field cannot change it between the check
        // and the reads below.
        final BitmapImage image = this.image;
        if (image != null && image.getBitmap() != null) {
            String imageName = "Name: " + com.lantania.resizemypic.utils.Utils.getNameFromUri(this, imageUri);
            // The limit counts the six-character "Name: " prefix; longer strings keep the first 16
            // and last 10 characters around "...", so 40 characters become 29.
            if(imageName.length() > 30) {
                imageName = imageName.substring(0,16) + "..." + imageName.substring(imageName.length()-10);
            }
            String resolution = "Resolution: " + image.getWidth() + "x" + image.getHeight();
            String imageSize = "Size: " + image.getSizeString();
            showInfo(imageName + "\n" + imageSize + ", " + resolution);
        }
    }

    private void initializeAdmob(){
        // The banner uses its own local request; the field adRequest serves only the interstitial.
        AdView mAdView=(AdView) findViewById(R.id.adViewMain);
        AdRequest adRequest= new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Loading starts at creation so the interstitial may already be ready at the first Resize
        // tap.
        requestNewInterstitial();
    }


    private void requestNewInterstitial() {
        adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_open) {
            onActionOpen();
        } else if(id == R.id.action_resize) {
            onActionResize();
        } else if(id == R.id.action_share) {
            onActionShare();
        }

        // Handled items still go to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The flag is checked and set under the activity lock, the same lock onActivityResult holds
     * while clearing it.
     */
    private synchronized void onActionOpen() {
        if (!interfaceBlocked) {
            interfaceBlocked = true;

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Any app that offers images can answer; its choice returns to onActivityResult with
            // SELECT_PICTURE.
            startActivityForResult(Intent.createChooser(intent,"Select Picture"), SELECT_PICTURE);


        }
    }

    private void onActionResize() {
        if (image == null) {
            showInfo(getString(R.string.select_image));
        } else {
            showScaleDialogRes();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static URI keeps a later instance from reloading it in onCreate.
        Utils.imageUri=null;
    }

    private void showScaleDialogRes() {
        AlertDialog.Builder scaleAlertBuilder = new AlertDialog.Builder(this);
        scaleAlertBuilder.setTitle(getString(R.string.select_res));

        // Labels come from Resolutions for the current image size, with the last one replaced by
        // the custom-size label.
        final String[] itemList = getResolutionStrings();

        scaleAlertBuilder.setItems(itemList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped label is matched back to a Dimension by its string; if no Dimension's
                // string equals it, the custom dialog opens instead.
                for (Resolutions.Dimension dim : getResolutions()) {
                    if(itemList[which].compareTo(dim.toString()) == 0) {
                        resizeImage(dim);
                        return;
                    }
                }
                showCustomResDialog();
            }
        });

        scaleAlertBuilder.show();
    }

    private void resizeImage(final Resolutions.Dimension dim) {
        // Runs off the UI thread: the spinner is posted, the bitmap is resized in place, saved
        // under getFinalName, and imageUri and the stored size switch to the saved file before the
        // result is shown.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.d(TAG, "Resize image...");
                    setImageViewSpinner();
                    image.resize(dim.width, dim.height);
                    imageUri = Uri.parse(com.lantania.resizemypic.utils.Utils.saveBitmap(image, getFinalName(dim.toString())));
                    image.setSize(com.lantania.resizemypic.utils.Utils.getSizeFromUri(MainActivity.this, imageUri));
                    setImageViewBitmap(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    showInfo(getString(R.string.resize_error));
                    // On failure the current bitmap is put back in place of the spinner.
                    setImageViewBitmap(0);
                }
            }
        });
        t.start();
    }

    /**
     * If getName gives "photo" and getExtenstion gives "jpg", label "L" yields "photo_L.jpg"; an
     * empty label drops the underscore and an empty extension drops the dot.
     */
    private String getFinalName(String label) {
        String imageName = com.lantania.resizemypic.utils.Utils.getNameFromUri(this, imageUri);
        String ext = com.lantania.resizemypic.utils.Utils.getExtenstion(imageName);

        return com.lantania.resizemypic.utils.Utils.getName(imageName) +
                (!label.isEmpty()?"_":"") + label +
                (!ext.isEmpty()?".":"") + ext;
    }

    @NonNull
    private String[] getResolutionStrings() {
        // Needs a non-null image; onActionResize checks that before opening the dialog.
        Resolutions res = new Resolutions(image.getWidth(), image.getHeight());
        String[] items = res.getStringArray();
        // The last entry is overwritten rather than appended, so the custom label takes the place
        // of whatever Resolutions put last.
        items[items.length-1] = getString(R.string.custom_res);
        return items;
    }

    private List<Resolutions.Dimension> getResolutions() {
        Resolutions resolutions = new Resolutions(image.getWidth(), image.getHeight());
        return resolutions.getResolutions();
    }

    private void showCustomResDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View resView = inflater.inflate(R.layout.res, null);

        Button btnOk = (Button) resView.findViewById(R.id.okButton);
        // These locals hide the screen-size fields width and height for the rest of this method.
        final EditText width   = (EditText) resView.findViewById(R.id.width);
        final EditText height  = (EditText) resView.findViewById(R.id.height);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.custom_res));
        alertBuilder.setView(resView);

        // Created before the listener so the OK handler can dismiss this dialog; OK is a button in
        // the inflated layout, not a dialog button, so the dialog closes only when both sizes are
        // accepted.
        final AlertDialog alertDialog = alertBuilder.create();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int iWidth = 0;
                int iHeight = 0;
                // Empty fields, and numbers too large for an int, stay 0 and the dialog stays open.
                try {
                    if(width.getText().length() > 0) {
                        iWidth = Integer.valueOf(width.getText().toString());
                    }
                    if(height.getText().length() > 0) {
                        iHeight = Integer.valueOf(height.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    // The size that does not fit stays 0.
                }
                // Negative input is rejected too: a width of "-5" parses but keeps the dialog
                // open.
                if(iWidth > 0 && iHeight > 0) {
                    resizeImage(new Resolutions.Dimension(iWidth, iHeight));
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();
    }

    private void onActionShare() {
        if (image == null) {
            showInfo(getString(R.string.select_image));
        } else {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            // After a resize this is the saved file, not the originally picked picture.
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
            startActivity(Intent.createChooser(shareIntent, "Share BitmapImage"));
        }
    }

    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent result) {
        interfaceBlocked = false;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                // The chooser's result intent carries the picked content URI as its data.
                setImage(result.getData());
            }
        }
    }

    private void setImage(final Uri uri) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.d(TAG, "Getting bitmap from media store");
                    // Orientation is read from the URI before decoding and applied to the bitmap
                    // after the BitmapImage is built.
                    float rotation = com.lantania.resizemypic.utils.Utils.getOrientation(MainActivity.this, uri);
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    if(bitmap == null) {
                        showInfo(getString(R.string.image_error));
                    } else {
                        // Switched before the builder so getNameFromUri and getSizeFromUri read
                        // the new picture.
                        imageUri = uri;
                        setImageViewSpinner();
                        // The previous image is released before the new one is built. Its bitmap
                        // is recycled on the UI thread once the spinner has taken its place.
                        freeImageViewBitmap();
                        image = new BitmapImage.Builder(bitmap)
                                .name(com.lantania.resizemypic.utils.Utils.getNameFromUri(MainActivity.this, imageUri))
                                .size(com.lantania.resizemypic.utils.Utils.getSizeFromUri(MainActivity.this, imageUri))
                                .build();
                        image.rotate(rotation);
                        setImageViewBitmap(rotation);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showInfo(getString(R.string.image_error));
                    // A failure after the old image was freed leaves no image: the spinner goes.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (image == null) {
                                imageView.setImageDrawable(null);
                            }
                        }
                    });
                }
            }
        });
        t.start();
    }

    private synchronized void setImageViewBitmap(final float rotation) {
        // Runs on the caller's thread. The bitmap is taken here, so the UI thread shows it even if
        // another thread frees or replaces the image meanwhile.
        final Bitmap bitmap = image == null ? null : image.getBitmap();
        if(bitmap == null) {
            Log.w(TAG, "Trying to set null bitmap to image view");
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Loading bitmap to image view");
                    // The scale type compares the bitmap with the view's measured size, so it is
                    // chosen on the UI thread just before display.
                    setImageViewScaleType(bitmap);
                    imageView.setImageBitmap(bitmap);
                    imageView.invalidate();
                    showImageInfo();
                }
            });
        }
    }

    private void setImageViewSpinner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Loading spinner bitmap to image view");
                imageView.setLayerType(View.LAYER_TYPE_NONE, null);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(R.mipmap.spinner);
                imageView.invalidate();
            }
        });
    }

    private void setImageViewScaleType(Bitmap bitmap) {
        // A bitmap that fits on both axes is shown at its own size; otherwise it is shrunk to fit:
        // 800x600 in a 1080x1400 view stays CENTER, 4000x3000 gets FIT_CENTER with a software
        // layer.
        if(bitmap.getWidth() <= imageView.getMeasuredWidth() &&
                bitmap.getHeight() <= imageView.getMeasuredHeight()) {
            imageView.setLayerType(View.LAYER_TYPE_NONE, null);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Synchronized on the activity, the same lock used by onActionOpen, onActivityResult and
     * setImageViewBitmap. The recycle is posted after the spinner and any bitmap already posted,
     * so the view never draws a recycled bitmap.
     */
    private synchronized void freeImageViewBitmap() {
        if(image != null) {
            final BitmapImage old = image;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    old.recycle();
                }
            });
            // The field is cleared at once while the posted runnable still holds the old image
            // until it recycles it.
            image = null;
        }
    }

    private void showInfo(final String infoText) {
        // Posted so the loader and resize threads can show messages too.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), infoText, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
}
