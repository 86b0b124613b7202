/*
 * Renders the text passed in the QRCODE_DATA extra as a QR code, with the launcher icon in its
 * centre and the QRCODE_FOOTER text as a label, and shows it. save_qr_code_btn renders a smaller
 * version and writes it as a JPEG named after the footer into the Camera folder of the public DCIM
 * directory. share_qr_code_btn hands the on-screen bitmap to other apps through the media store.
 * Both buttons read the same extras from the launching intent.
 */
package tordator.poc_lokly_appli_mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import me.taldevex.lib.qrmodule.encoder.QrRenderer;
import com.issc.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils;

public class act_9_2_Manage_Keys_Export extends Activity {
    private ImageView qrImageView;
    private Bitmap qrBitmap;
    /**
     * Blend mode used when drawing the logo onto the code, in both renderings.
     */
    private PorterDuff.Mode porterMode = PorterDuff.Mode.SRC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ly_9_2_manage_keys_export);
        LogUtil.d("Loaded following layout : ly_9_manage_keys_export");

        RelativeLayout videoViewLayout = (RelativeLayout) findViewById(R.id.videoViewLayout);
        BluetoothViewUtils.showOverlay(this, BluetoothViewUtils.ScanPreset.CONFIGURATION, videoViewLayout);

        qrImageView = (ImageView) findViewById(R.id.imageView4);

        String textToQR = getIntent().getStringExtra("QRCODE_DATA");
        String textBelowQR = getIntent().getStringExtra("QRCODE_FOOTER");

        // Render the QR code of the intent data into a bitmap
        try{
            QrRenderer.Builder qrBuilder = new QrRenderer.Builder();
            qrBuilder.content = textToQR;
            qrBuilder.size = 1000;
            qrBuilder.margin = 2;
            qrBuilder.foreground = Color.BLACK;
            qrBuilder.background = Color.WHITE;
            // Level H lets a reader recover a code with about 30% of it hidden, which leaves room
            // for the centred logo.
            qrBuilder.errorCorrection = ErrorCorrectionLevel.H;
            qrBuilder.logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            qrBuilder.logoSize = 100;
            // The remaining settings are made on the builder this call returns.
            QrRenderer.Builder qrRenderer = qrBuilder.resetAlpha();
            qrRenderer.logoMode = porterMode;
            qrRenderer.label = textBelowQR;

            // If a WriterException is thrown, qrBitmap stays null and sharing then shows the error
            // toast.
            qrBitmap = qrRenderer.build();
            qrImageView.setImageBitmap(qrBitmap);

        } catch (WriterException e) {
            e.printStackTrace();
        }


    }


    /**
     * Reads the extras again rather than reusing the on-screen bitmap, so the saved file is drawn
     * at 300 pixels, with no label and no background colour set.
     */
    public void save_qr_code_btn(View view){
        String textToQR = getIntent().getStringExtra("QRCODE_DATA");
        String textBelowQR = getIntent().getStringExtra("QRCODE_FOOTER");

        try{
            QrRenderer.Builder qrBuilder = new QrRenderer.Builder();
            qrBuilder.content = textToQR;
            qrBuilder.size = 300;
            qrBuilder.margin = 2;
            qrBuilder.foreground = 0xFF000000;
            qrBuilder.errorCorrection = ErrorCorrectionLevel.H;
            qrBuilder.logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            qrBuilder.logoSize = 30;
            QrRenderer.Builder qrRenderer = qrBuilder.resetAlpha();
            qrRenderer.logoMode = porterMode;

            Bitmap bitmap = qrRenderer.build();

            String qrCodeFileName = textBelowQR;
            String directory_origin = "/Camera/";
            // For example, a Camera folder under the public DCIM directory of external storage.
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + directory_origin;

            // Create folders
            File myDir = new File(path);
            myDir.mkdirs();
            // Create file name
            qrCodeFileName += ".jpg";
            File file = new File (myDir, qrCodeFileName);
            // Keep the file inside the target folder
            String dirPath = myDir.getCanonicalPath() + File.separator;
            // A footer containing ../ would resolve outside the folder; the save then stops
            // without a message.
            if (!file.getCanonicalPath().startsWith(dirPath)) {
                return;
            }
            // If file already exists then delete
            if(file.exists()) file.delete ();

            //  Save image
            try (FileOutputStream out = new FileOutputStream(file)) {
                // JPEG quality 90 out of 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();

                String filePath = file.getPath();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(filePath);
                Uri contentUri = Uri.fromFile(f);
                intent.setData(contentUri);
                // The media scan broadcast makes the new file visible to gallery apps.
                sendBroadcast(intent);

                // Shown only once the file is written.
                Toast toast = Toast.makeText(this,getText(R.string.saved_ok),Toast.LENGTH_SHORT );
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getText(R.string.error), Toast.LENGTH_SHORT).show();
            }

        } catch(Exception e){
            // Failures before writing, such as from the renderer or the path lookup, are only
            // logged, with no toast.
            e.printStackTrace();
        }
    }

    public void share_qr_code_btn(View view){


        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);

        // Uses the 1000 pixel bitmap from onCreate, label included.
        Bitmap bm = qrBitmap;
        if (bm == null) {
            Toast.makeText(this, getText(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage stores a copy in the shared media store under the title Title and returns
        // its content URI string, which the receiving app reads.
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bm, "Title", null)));


        share.setType("image/jpeg");

        // The chooser lets the user pick the receiving app each time.
        startActivity(Intent.createChooser(share, "Send to..."));



    }


}
