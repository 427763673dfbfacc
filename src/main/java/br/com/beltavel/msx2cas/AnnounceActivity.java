/*
 * Shows an announcement page that ships as a raw resource and returns to MainActivity when closed.
 * After creation, onPostCreate reads the whole resource as UTF-8 text, Base64-encodes it and loads
 * it into the WebView as base64 data. Any failure is only logged and leaves the page empty. close
 * starts MainActivity and finishes this activity, so going back does not return here.
 */
package br.com.beltavel.msx2cas;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AnnounceActivity extends FragmentActivity {
    
    public void close(View view) {
        this.startActivity(new Intent(this.getBaseContext(), MainActivity.class));
        this.finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.activity_announce);
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try (InputStream inputStream = getResources().openRawResource(R.raw.announce)) {
            String html = readText(inputStream, "utf-8");
    
            byte[] data = html.getBytes();
            // Encoding the page as Base64 keeps characters such as '#' and '%' in the HTML from
            // being read as URL syntax by loadData.
            String encodedHtml = Base64.encodeToString(data, Base64.NO_PADDING);
    
            WebView webView = this.findViewById(R.id.announceWebView);
            webView.loadData(encodedHtml, "text/html", "base64");
        } catch (Exception e) {
            Log.e("Announce", e.toString(), e);
        }
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Copies the stream into memory in chunks of up to 1024 bytes until read returns -1. It does
     * not close the stream; the caller's try-with-resources does that.
     */
    public final ByteArrayOutputStream readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        while ((length = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, length);
        }
        return byteArrayOutputStream;
    }
    
    public String readText(InputStream inputStream, String charsetName) throws IOException {
        return readStream(inputStream).toString(charsetName);
    }
}
