package demo;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.IOException;
import java.net.Socket;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.json.JSONObject;

public class Work implements Runnable {

    public void run() {
    }

    public Socket socket() throws IOException {
        return new Socket("localhost", 1);
    }

    public void sql(SQLiteDatabase db) {
        db.execSQL("select 1");
    }

    public Bitmap bitmap() {
        return BitmapFactory.decodeFile("a.png");
    }

    public Object json() {
        return new JSONObject("{}");
    }

    public Call okhttp(OkHttpClient client, Request request) {
        return client.newCall(request);
    }
}
