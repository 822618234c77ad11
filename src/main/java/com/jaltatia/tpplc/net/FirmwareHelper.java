/*
 * Installs a cached firmware zip on a device and decides whether a device needs or allows an
 * upgrade. Both upgrade paths check that FIRMWARE/<md5>.zip lies inside the cache folder and still
 * hashes to the expected MD5. They then unzip it into a temp folder, find the image by name,
 * record a use time in SecurePrefs and send the image through postMultipart, which deletes the
 * temp folder once the file parts are written. deleteExpiredFirmware later removes zips whose
 * recorded use time is more than ten days old. needsUpgrade compares build numbers with the shared
 * firmware list and stores a newer entry on the device, which canUpgrade then reads.
 */
package com.jaltatia.tpplc.net;

import android.content.Context;
import android.text.TextUtils;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.FirmwareInfo;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.ListenerRegistry;
import com.jaltatia.tpplc.util.Codec;
import com.jaltatia.tpplc.util.FileMd5;
import com.jaltatia.tpplc.util.FileUtils;
import com.jaltatia.tpplc.util.SecurePrefs;
import com.jaltatia.tpplc.util.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpStatus;

public class FirmwareHelper {


    /**
     * Depth-first search by case-insensitive name; the first match found, in listFiles order, is
     * returned, whether in this folder or a subfolder. Returns null when dir is null or missing,
     * or when nothing matches.
     */
    public static File findFile(File dir, String filename){
        if(null==dir || !dir.exists()) return null;

        File[] list = dir.listFiles();

        for(int i = 0; i < list.length; i++){
            if(list[i].isFile() && list[i].getName().equalsIgnoreCase(filename)){
                return list[i];
            }else if(list[i].isDirectory()){
                File temp = findFile(list[i], filename);
                // A non-null result from the recursive call already matches the name, so this
                // check repeats the inner one.
                if(temp!=null && temp.getName().equalsIgnoreCase(filename)) return temp;
            }
        }
        return null;
    }

    /**
     * Sends the image to the device's app POST interface, with the key both in the cookie query
     * parameter and in the Cookie header. Returns the reply decoded by postMultipart, or an empty
     * string when the zip is missing, outside the folder or corrupt, lacks the image, or the
     * upload fails.
     */
    public static String upgradeViaAppPost(Context context, FirmwareInfo info, String base64KeyPwd, String ipAddress) {
        String path = firmwareDir;

        // firmwareDir already ends with a separator, so plain concatenation gives
        // FIRMWARE/<md5>.zip.
        File zip = new File(path + info.getMd5() + ".zip");
        if(!isInsideFolder(new File(path), zip)) return "";
        if(!zip.exists()) return "";

        String zipMd5 = FileMd5.getFileMd5(zip);
        // A corrupt cached zip is deleted so that it is downloaded again rather than reused.
        if(!zipMd5.equalsIgnoreCase(info.getMd5())){
            zip.delete();
            return "";
        }

        try{
            // Extraction goes to FIRMWARE/temp/, but the search below starts at FIRMWARE/ itself
            // and reaches the image through the temp folder.
            ZipUtil.unzip(path + info.getMd5() + ".zip", path + "temp" + File.separator);
            File image = findFile(new File(path), info.getFileName());

            Map<String, byte[]> fileMap = new HashMap<String, byte[]>();
            if(null != image && image.exists()){
                // The whole image is held in memory, sized from the file length.
                byte[]buffer = new byte[(int)image.length()];

                try {
                    String url = "http://" + ipAddress + "/userRpm/appPost?operation=upgradeFw&cookie=" + URLEncoder.encode(base64KeyPwd, "UTF-8");

                    FileInputStream fis = new FileInputStream(image);
                    fis.read(buffer);
                    fis.close();

                    fileMap.put(info.getFileName(), buffer);

                    // Stamped before the upload starts; deleteExpiredFirmware measures the ten-day
                    // age from this value.
                    SecurePrefs.getInstance().putLong("FIRMWARE_USE_TIME_" + info.getMd5(), System.currentTimeMillis());

                    // Mode 0 makes postMultipart pass the reply through Codec.xorDecode.
                    return postMultipart(url, null, fileMap, base64KeyPwd, ipAddress, 0);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return "";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Same checks, unzip and image lookup as upgradeViaAppPost, but posts to the device's web
     * upgrade form with an Authorization cookie and the fields keep, firmware_version,
     * hardware_version and operation. The reply is returned as plain text (mode 1), or an empty
     * string on any failure.
     */
    public static String upgradeViaWebForm(Context context, FirmwareInfo info, String base64KeyPwd, String ipAddress, String oldVer, String hardVer) {
        String path = firmwareDir;

        File zip = new File(path + info.getMd5() + ".zip");
        if(!isInsideFolder(new File(path), zip)) return "";
        if(!zip.exists()) return "";

        String zipMd5 = FileMd5.getFileMd5(zip);
        if(!zipMd5.equalsIgnoreCase(info.getMd5())){
            zip.delete();
            return "";
        }

        try{
            ZipUtil.unzip(path + info.getMd5() + ".zip", path + "temp" + File.separator);
            File image = findFile(new File(path), info.getFileName());

            Map<String, byte[]> fileMap = new HashMap<String, byte[]>();
            if(null != image && image.exists()){
                byte[]buffer = new byte[(int)image.length()];

                try {

                    FileInputStream fis = new FileInputStream(image);
                    fis.read(buffer); fis.close();

                    fileMap.put(info.getFileName(), buffer);

                    // Is an empty string if URL encoding fails, and the upload then goes out
                    // without credentials.
                    String auth = buildAuthCookie(base64KeyPwd);
                    String url = "http://" + ipAddress + "/admin/firmware?form=upgrade";
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("keep", "on");
                    params.put("firmware_version", oldVer);
                    params.put("hardware_version", hardVer);
                    params.put("operation", "firmware");

                    SecurePrefs.getInstance().putLong("FIRMWARE_USE_TIME_" + info.getMd5(), System.currentTimeMillis());

                    return postMultipart(url, params, fileMap, auth, ipAddress, 1);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return "";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Maps a few exact firmware version strings to a region code, "eu" or "us"; any other version
     * gives an empty string, which makes needsUpgrade return false. One comparison is
     * case-sensitive, the others ignore case.
     */
    public static final String getRegionByVersion(String version){
        if("1.0.0 Build 151215 Rel.83279n".equalsIgnoreCase(version) || "1.0.0 Build 151215 Rel.81764n".equals(version)
                || "1.0.3 Build 150902 Rel.66337n".equalsIgnoreCase(version) || "1.0.5 Build 160107 Rel.52166n".equalsIgnoreCase(version)
                || "1.0.4 Build 151015 Rel.61553n".equalsIgnoreCase(version)){

            return "eu";
        }else if( "1.0.1 Build 151217 Rel.33290n".equalsIgnoreCase(version)){

            return "us";
        }
        return "";
    }

    /**
     * Built once when the class loads, from AppContext.instance, so that instance must exist
     * before this class is first used. Ends with a separator.
     */
    private static final String firmwareDir = AppContext.instance.getCacheDir() + File.separator + "FIRMWARE" + File.separator;

    /**
     * Same canonical-path check as in FirmwareDownloader: a trailing separator on the base and any
     * IOException counted as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes the unzipped files; called by postMultipart once the file parts are written.
     */
    private static void deleteTempDir(){
        File dir = new File(firmwareDir + "temp" + File.separator);
        if(dir.exists()){
            FileUtils.deleteDirectory(dir);
        }
    }

    /**
     * Posts operation=check to the device's web upgrade form with the Authorization cookie and
     * returns the raw reply, turning each byte into one char. Returns an empty string on a non-200
     * status or any exception. Timeouts are 2 s to connect and 10 s to read.
     */
    public static String checkFirmwareStatus(String ip, String base64KeyPwd){
        try{
            String cookie= buildAuthCookie(base64KeyPwd);
            String url = "http://" + ip + "/admin/firmware?form=upgrade";

            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Cookie", cookie);

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Referer", "http://" + ip);

            connection.setConnectTimeout(2000);
            connection.setReadTimeout(10000);

            connection.connect();

            String str = "operation=check";

            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            dos.write(str.getBytes());
            dos.flush();

            if (connection.getResponseCode() == HttpStatus.SC_OK) {
                InputStream is = connection.getInputStream();
                StringBuilder builder = new StringBuilder();

                int ch;
                while ((ch = is.read()) != -1) {
                    builder.append((char) ch);
                }
                dos.close();
                connection.disconnect();

                return builder.toString();
            } else {
                dos.close();
                connection.disconnect();
                // Caught just below, so a non-200 reply also ends as an empty string.
                throw new RuntimeException("请求url失败");
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds the multipart body by hand around a random UUID boundary: text fields first, then
     * each file as a part named image with the map key as filename, then the closing boundary.
     * With encode 0 a 200 reply is XOR-decoded through Codec; any other value returns it as is.
     * Returns an empty string on other statuses, and when files is null, without reading a reply.
     */
    public static String postMultipart(String url, Map<String, String> params, Map<String, byte[]> files, String cookie, String ipAddress, int encode) throws IOException {
        String BOUNDARY = UUID.randomUUID().toString(); //边界标识 随机生成
        String PREFIX = "--", LINEND = "\r\n";
        String MULTIPART_FROM_DATA = "multipart/form-data";
        String CHARSET = "UTF-8";

        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        // Only a 6 s read timeout is set; the connect timeout keeps its default.
        conn.setReadTimeout(6 * 1000); //读取超时
        conn.setDoInput(true);//允许输入
        conn.setDoOutput(true);//允许输出
        conn.setUseCaches(false);	//不允许使用缓存
        conn.setRequestProperty("Cookie", cookie);
        conn.setRequestProperty("Referer", "http://" + ipAddress + "/");
        conn.setRequestMethod("POST");
        conn.setRequestProperty("connection", "keep-alive");
        conn.setRequestProperty("Charsert", "UTF-8");
        conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);

        //首先组拼文本类型的参数
        StringBuilder sb = new StringBuilder();
        if (null != params) {
            for (Map.Entry<String, String> entry: params.entrySet()) {
                sb.append(PREFIX);
                sb.append(BOUNDARY);
                sb.append(LINEND);
                sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINEND);
                sb.append("Content-Type: text/plain; charset=" + CHARSET + LINEND);
                sb.append("Content-Transfer-Encoding: 8bit" + LINEND);
                sb.append(LINEND);
                // Each text part is the boundary line, three header lines, a blank line, the value
                // and a CRLF.
                sb.append(entry.getValue());
                sb.append(LINEND);
            }
        }

        DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
        outStream.write(sb.toString().getBytes());
        //发送文件数据
        if (null != files) {
            for (Map.Entry<String, byte[]>file: files.entrySet()) {

                StringBuilder sb1 = new StringBuilder();

                // Every file part uses the field name image whatever the map key.
                sb1.append("Content-Disposition: form-data; name=\"image\"; filename=\"" + file.getKey() + "\"" + LINEND);
                sb1.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINEND);
                sb1.append(LINEND);
                outStream.write((PREFIX + BOUNDARY + LINEND + sb1.toString()).getBytes());
                outStream.write(file.getValue());
                outStream.write(LINEND.getBytes());
            }
            // Runs before the reply is read, so the unzipped files are gone even if the device
            // rejects the upload.
            deleteTempDir();

            //请求结束标志
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
            outStream.write(end_data);
            outStream.flush();

            //得到响应码
            if (conn.getResponseCode() == 200) {
                InputStream inStream = conn.getInputStream();
                ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                // Copies the reply in 1024-byte chunks until read returns 0 or -1.
                while ((len = inStream.read(buffer, 0, 1024)) > 0) {
                    outSteam.write(buffer, 0, len);
                }
                outStream.close(); conn.disconnect();

                if(encode == 0) {
                    return new String(Codec.xorDecode(outSteam.toByteArray()));
                }else{
                    return new String(outSteam.toByteArray());
                }
            } else {
                outStream.close(); conn.disconnect();
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Deletes files in FIRMWARE whose use stamp is older than ten days, 1000 × 60 × 60 × 24 × 10 =
     * 864,000,000 ms, which fits in an int. Dropping the last four characters strips ".zip" from
     * <md5>.zip to rebuild the stamp key. Files with no stamp (0), such as zips downloaded but
     * never uploaded, are kept.
     */
    public static void deleteExpiredFirmware(){
        File zip_file = new File(firmwareDir);
        if(!zip_file.exists()) return;

        File[] list = zip_file.listFiles();
        for(int i = 0; i < list.length; i++){
            String name = list[i].getName();
            long stamp = SecurePrefs.getInstance().getLong("FIRMWARE_USE_TIME_" + name.substring(0, name.length() - 4), 0);
            if(stamp != 0 && System.currentTimeMillis() - stamp > 1000 * 60 * 60 * 24 * 10) {
                // A failed delete is ignored and the loop goes on to the next file.
                if (list[i].delete()) {
                    continue;
                }
            }
        }
    }

    /**
     * A valid device firmware with mode 4 decides alone when present. Otherwise the result is true
     * only if needsUpgrade has set a server FirmwareInfo and the device's build number is at most
     * its max build.
     */
    public static boolean canUpgrade(HyFiDevice device) {
        if( null == device ) return false;

        if(null != device.getDeviceFirmware()){
            return device.getDeviceFirmware().isValid() && device.getDeviceFirmware().getMode() == 4;
        }

        // With no server firmware yet, needsUpgrade runs for its side effect: true means nothing
        // newer was found, so false is returned, while false after storing a newer entry falls
        // through to the build check.
        if(null == device.getServerFirmware() && needsUpgrade(device)){
            return false;
        }
        FirmwareInfo firmside = device.getServerFirmware();
        // The build number is the third space-separated field, e.g. "1.0.1 Build 151217
        // Rel.33290n" gives 151217; fewer fields or a non-number throws.
        int buildNumber = Integer.valueOf(device.getFirmwareVer().split(" ")[2]);
        // Example: build 151217 with a max build of 160107 may upgrade; a max build of 0 or less
        // never allows it.
        if(null != firmside && firmside.getMaxBuild() > 0 && buildNumber <= firmside.getMaxBuild()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when a newer firmware exists for the same model, hardware version and product
     * spec, and stores it as the device's server firmware. True means no newer entry was found. As
     * a side effect, an empty product spec is filled in from the version.
     */
    public static boolean needsUpgrade(HyFiDevice device){
        if( null == device ) return false;

        if(null != device.getDeviceFirmware()){
            // When device firmware data is present, only its validity counts and the firmware list
            // is not read.
            return !device.getDeviceFirmware().isValid();
        }

        // The spec is derived only when both versions are known and the spec is empty; an
        // unrecognised version returns false with nothing stored.
        if(!TextUtils.isEmpty(device.getHardwareVer()) && !TextUtils.isEmpty(device.getFirmwareVer()) && TextUtils.isEmpty(device.getProductSpec())) {
            String region = FirmwareHelper.getRegionByVersion(device.getFirmwareVer());
            if(TextUtils.isEmpty(region)) {
                return false;
            }
            device.setProductSpec(region);
        }

        List<FirmwareInfo> fwlist = ListenerRegistry.getInstance().getFirmwareList();
        // Only the first space-separated word of the device model is compared with the list
        // entries.
        String model = device.getModel().split(" ")[0], firmware = device.getFirmwareVer();
        int tmpSBuild = Integer.valueOf(firmware.split(" ")[2]);

        // The first matching entry with a higher build wins, in list order, not necessarily the
        // highest build.
        for(FirmwareInfo info:fwlist){
            // Parsed for every entry before the match test, so a malformed version anywhere in the
            // list throws.
            int tmpLBuild = Integer.valueOf(info.getFirmwareVer().split(" ")[2]);
            if(info.getModel().equalsIgnoreCase(model) && info.getHardwareVer().equalsIgnoreCase(device.getHardwareVer())
                    && info.getProductSpec().equalsIgnoreCase(device.getProductSpec())) {

                if(tmpSBuild < tmpLBuild) {
                    device.setServerFirmware(info);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * URLEncoder turns the space into "+" and escapes base64 "=", "+" and "/", e.g. a key "YWI="
     * gives "Authorization=Basic+YWI%3D".
     */
    private static String buildAuthCookie(String base64KeyPwd){
        String auth = "Basic " + base64KeyPwd;
        try {
            auth = URLEncoder.encode(auth, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

        return "Authorization=" + auth;
    }
}
