package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;

import java.io.File;
import java.io.IOException;

/**
 * This class is responsible for displaying PDF documents on the user's device.
 *
 * On devices below API level 21 the activity closes itself immediately with a failure result.
 */
public class PdfViewerActivity extends Activity {
    /**
     * Constants used to represent PDF document data.
     */
    private static final String PDF = "pdf";
    /**
     * Intent extra key for the path of the file to show. The caller must set it, because onCreate
     * reads the extras without a check.
     */
    public static final String DOCUMENT_FILENAME = "document_filename";

    /**
     * Constants used to represent the current page index.
     */
    private static final String STATE_CURRENT_PAGE_INDEX = "current_page_index";

    /**
     * Private file descriptor reference object.
     */
    private ParcelFileDescriptor mFileDescriptor;

    /**
     * Private PDF renderer reference object.
     */
    private PdfRenderer mPdfRenderer;

    /**
     * Private PDF page render reference object.
     */
    private PdfRenderer.Page mCurrentPage;

    /**
     * Private PDF page index object.
     */
    private int mPageIndex;

    /**
     * The name of the file to display.
     */
    private String mFileName;

    /**
     * Private image view reference object used to display the PDF page image.
     */
    private ImageView mImageView;

    /**
     * Private button reference object used to display the previous PDF page.
     */
    private Button mButtonPrevious;

    /**
     * Private button reference object used to display the next PDF page.
     */
    private Button mButtonNext;

    /**
     * Called when the activity is first created.
     *
     * @param   savedInstanceState
     *            Reference to a Bundle object that contains the activity's previous state, if so
     *            that state.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_viewer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mImageView = (ImageView) findViewById(R.id.pdf_viewer_image);
            mButtonPrevious = (Button) findViewById(R.id.pdf_viewer_previous);
            mButtonNext = (Button) findViewById(R.id.pdf_viewer_next);
            Button closeButton = (Button) findViewById(R.id.pdf_viewer_close);

            //  Setup up the event depending when the button is clicked.
            mButtonPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //  Move to previous page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Page 0 never gets here through the button, because updateUi disables
                        // previous on the first page.
                        showPage(mPageIndex - 1);
                    }
                }
            });

            //  Setup up the event depending when the button is clicked.
            mButtonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //  Move to next page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Indexes past the last page are ignored by showPage, and updateUi
                        // disables next on the last page.
                        showPage(mPageIndex + 1);
                    }
                }
            });

            //  Setup up the event depending when the button is clicked.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeActivity(true);
                }
            });

            //  Get the bundle variables that were passed to this activity.
            mFileName = getIntent().getExtras().getString(DOCUMENT_FILENAME);
            mPageIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_CURRENT_PAGE_INDEX, 0);
        } else {
            //  The PDF renderer requires API level 21 or greater, so return a failure.
            closeActivity(false);
        }
    }

    /**
     * Called when the activity is about to become visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            // The file is opened here and closed in onStop, so it is held only while the screen is
            // visible. Each return to the screen reopens it and shows mPageIndex.
            openRenderer(mFileName);
            showPage(mPageIndex);
        } catch (IOException e) {
            // If the file fails to open, the error is logged and shown as a toast. The activity
            // stays open with no page shown.
            DebugLog.d("PDFViewerActivity", e.getLocalizedMessage());
            Toast.makeText(this, "Error! " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    public void onStop() {
        try {
            // Close failures are only logged, so super.onStop always runs.
            closeRenderer();
        } catch (IOException e) {
            DebugLog.d("PDFViewerActivity", e.getLocalizedMessage());
        }
        super.onStop();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in
     * either onCreate(Bundle) or onRestoreInstanceState(Bundle).
     * @param   outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // mPageIndex, because from API 28 this runs after onStop has closed the page.
            outState.putInt(STATE_CURRENT_PAGE_INDEX, mPageIndex);
        }
    }

    /**
     * Sets up a {@link PdfRenderer} and related resources.
     * @param   fileName  - The PDF file to render.
     */
    private void openRenderer(String fileName) throws IOException {
        // The type check is a case-insensitive match on the end of the name, not on the content.
        // "Report.PDF" passes, and any other name finishes with RESULT_CANCELED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //  Ensure that only PDF documents are laoded into this viewer.
            if (fileName.toLowerCase().endsWith(PDF)) {
                // This is the PdfRenderer we use to render the PDF.
                mFileDescriptor = ParcelFileDescriptor.open(new File(fileName), ParcelFileDescriptor.MODE_READ_ONLY);

                //  Ensure that the file descriptor is valid.
                if (mFileDescriptor != null) {
                    mPdfRenderer = new PdfRenderer(mFileDescriptor);
                } else {
                    //  Close activity
                    closeActivity(false);
                }
            } else {
                //  Close activity
                closeActivity(false);
            }
        }
    }

    /**
     * Closes the {@link PdfRenderer} and related resources.
     *
     * @throws IOException When the PDF file cannot be closed.
     */
    private void closeRenderer() throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The page is closed before the renderer, because PdfRenderer refuses to close while a
            // page is open.
            if (null != mCurrentPage) {
                mCurrentPage.close();
                // Cleared so that a later showPage does not close this page a second time.
                mCurrentPage = null;
            }
            if (null != mPdfRenderer) {
                mPdfRenderer.close();
                // Cleared so that a failed reopen in onStart leaves no closed renderer to close again.
                mPdfRenderer = null;
            }
            if (null != mFileDescriptor) {
                mFileDescriptor.close();
            }
        }
    }

    /**
     * Shows the specified page of PDF to the screen.
     *
     * @param   index - The page index.
     */
    private void showPage(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Calls made before a renderer exists, and indexes at or beyond the page count, do
            // nothing.
            if (mPdfRenderer == null || mPdfRenderer.getPageCount() <= index) {
                return;
            }

            //  Close current page before opening another one.
            if (null != mCurrentPage) {
                // PdfRenderer allows only one open page, and openPage throws while another is
                // open.
                mCurrentPage.close();
            }

            //  Open new page.
            mCurrentPage = mPdfRenderer.openPage(index);
            mPageIndex = index;

            //  Create a bitmap and place the page into it.
            Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);
            // The bitmap is sized in page points (1/72 inch), so an A4 page of 595x842 points
            // takes 500,990 pixels of 4 bytes, about 2 MB. Null clip and transform draw the whole
            // page into it.
            mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            //  Display the page to the user on the screen.
            mImageView.setImageBitmap(bitmap);

            //  Enable or disable previous of next button depending if the current page is the first one, last one, or a page between.
            updateUi();
        }
    }

    /**
     * Determines if to disable the next or previous page button based on the position of the current page.
     */
    private void updateUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int index = mCurrentPage.getIndex();
            int pageCount = mPdfRenderer.getPageCount();
            // With 3 pages, index 0 disables previous, and index 2 disables next because 2 + 1 < 3
            // is false. A one-page document disables both buttons.
            mButtonPrevious.setEnabled(0 != index);
            mButtonNext.setEnabled(index + 1 < pageCount);
        }
    }

    /**
     * Closes the PDF renderer activity with the specified state.
     *
     * @param   success Determines if the activity should be closed with a success or failure state.
     */
    private void closeActivity(boolean success) {
        //  Signal the result to the caller.
        setResult(success ? RESULT_OK : RESULT_CANCELED);

        //  Now close out activity.
        super.finish();
    }
}
