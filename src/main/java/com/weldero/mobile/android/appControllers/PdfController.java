package com.weldero.mobile.android.appControllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.models.DocumentPageModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Functionality for PDF documents.
 * It can write images to a PDF
 */
public class PdfController {

    public final static String TAG = "PdfController";    // For Log messaging

    public static final int PDF_PAGE_HEIGHT = 1584;
    public static final int PDF_PAGE_WIDTH = 1224;

    /**
     * Writes a pdf document by creating pages containing the
     * bitmaps added to the documentPageModels
     *
     * @param documentPageModels Pages to convert to a pdf document
     * @return A reference to the pdf document
     */
    public static File createPDFDocument(ArrayList<DocumentPageModel> documentPageModels) {

        // create a new document
        PdfDocument document = new PdfDocument();

        // Page numbers start at 1.
        int counter = 0;

        // crate a page description
        PdfDocument.PageInfo pageInfo;

        // Build up the pdf page by page
        for (DocumentPageModel documentPageModel : documentPageModels) {
            counter++;

            // Only 0 and 180 give a portrait page; any other angle gets the dimensions swapped,
            // giving a landscape page.
            if (documentPageModel.getAngle() == 0 || documentPageModel.getAngle() == 180) {
                pageInfo = new PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, counter).create();
            } else {
                pageInfo = new PdfDocument.PageInfo.Builder(PDF_PAGE_HEIGHT, PDF_PAGE_WIDTH, counter).create();
            }

            // start a page
            PdfDocument.Page page = document.startPage(pageInfo);

            // Create the page contents
            Boolean pageWasWritten = writePageContents(documentPageModel, page.getCanvas());

            // A page that fails is still finished, so it comes out blank and the page count always
            // equals the list size.
            if (!pageWasWritten) {
                Log.d(TAG, "PDF page failed to write");
            }

            // finish the page
            document.finishPage(page);
        }

        // Save the pdf to a file
        File pdfDocument = writePdfToFile("scanned.pdf", document);
        document.close();

        if (pdfDocument == null) {
            Log.d(TAG, "Failed to write pdf document");
            return null;
        }

        return pdfDocument;
    }

    /**
     * Writes a bitmap to a pdf page canvas
     *
     * @param page The page that contains the bitmap to write
     * @param canvas A pdf page canvas
     */
    public static boolean writePageContents(DocumentPageModel page, Canvas canvas){

        // A non-zero size halves the image. For example, 612 × 792 instead of 1224 × 1584.
        int scaleFactor = 1;

        if (page.getSize() != 0) {
            scaleFactor = 2;
        }

        // Scale factors
        int newWidth = PDF_PAGE_WIDTH / scaleFactor;
        int newHeight = PDF_PAGE_HEIGHT / scaleFactor;

        // Use a matrix to maintain the original ratio of the image
        Matrix matrix = new Matrix();

        // Get the required bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = BitmapFactory.decodeFile(page.getImageLocation().getAbsolutePath(), options);
        // A file that cannot be decoded leaves the page blank.
        if (bitmap == null) {
            return false;
        }
        // Stretches to exactly newWidth × newHeight whatever the source proportions are.
        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

        // This image will need to be rotated
        matrix.postRotate(page.getAngle());

        try{
            if (page.getAngle() == 0 || page.getAngle() == 180) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, newWidth, newHeight, matrix, true);
                // Centred on the page. Full size gives offset (0, 0); half size gives (612 - 306,
                // 792 - 396) = (306, 396).
                canvas.drawBitmap(bitmap, (PDF_PAGE_WIDTH / 2) - (newWidth / 2), (PDF_PAGE_HEIGHT / 2) - (newHeight / 2), null);

            } else {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, newWidth, newHeight, matrix, true);
                // After rotation the bitmap is newHeight wide and newWidth tall on a landscape
                // page, so the offsets swap. Half size gives (792 - 396, 612 - 306) = (396, 306).
                canvas.drawBitmap(bitmap, (PDF_PAGE_HEIGHT / 2) - (newHeight / 2), (PDF_PAGE_WIDTH / 2) - (newWidth / 2), null);

            }
        }catch (Exception e){
            Log.d(TAG, e.getLocalizedMessage());
            return false;
        }


        return true;
    }

    /**
     * Writes the pdf file to the app's private files directory
     *
     * @param fileName name of file eg "doc.pdf"
     * @param pdfDocument
     * @return The file containing the pdf contents
     */
    private static File writePdfToFile(String fileName, PdfDocument pdfDocument) {

        // Get a reference to the file to write
        File pdfFile = new File(AWContainerApp.Application.getFilesDir(), fileName);

        // Clear up existing data
        if(pdfFile.exists()){
            // A failed delete is only logged; creating and writing are still attempted.
            boolean deleteSuccess = pdfFile.delete();
            if (!deleteSuccess) {
                Log.d(TAG, "Path exists but could not be deleted: " + pdfFile.getAbsolutePath());
            }
        }

        // Create new file.
        boolean createSuccess = false;
        try {
            createSuccess = pdfFile.createNewFile();
            // A false result is only logged; FileOutputStream below creates or truncates the file
            // anyway.
            if (!createSuccess) {
                Log.d(TAG, "Path could not be created: " + pdfFile.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(pdfFile.getPath());
            pdfDocument.writeTo(fos);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, e.getLocalizedMessage());
            // Returns null on failure, and createPDFDocument passes that null to its caller.
            return null;
        }
        catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
            return null;
        }
        finally {
            // The stream is closed on every path, including after a write error.
            try {
                if(fos != null){
                    fos.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        return pdfFile;
    }
}
