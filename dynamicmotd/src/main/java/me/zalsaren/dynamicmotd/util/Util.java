/*
 * Provides helpers for a Bukkit plugin: SHA-256 hashing of player IP addresses, folder creation
 * under the plugin data folder, bounded random numbers, and fetching player head images and 3D
 * head renders over HTTP into the player-heads folder. Players are found in the players config by
 * hashed IP, and the name stored under that key names the image files (name.png for heads,
 * name_render.png for renders, both lowercased). The update checks download a temporary
 * _skinupdatecheck image, compare its pixel buffer with the stored file through compareImages, and
 * replace the stored file only when they differ. Log lines and stack traces appear only while the
 * config's silent-mode flag is false.
 */
package me.zalsaren.dynamicmotd.util;

import com.google.common.hash.Hashing;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.imageio.ImageIO;

import me.zalsaren.dynamicmotd.DynamicMotd;

import org.bukkit.entity.Player;

public class Util {

    DynamicMotd dm = DynamicMotd.getInstance();
    /**
     * Created once when the class loads and handed out by getInstance, so skinUpdateCheck and
     * image are shared by every caller and overwritten on each download or check.
     */
    private static Util instance = new Util();
    /**
     * Holds the temporary comparison file built by the most recent checkForSkinUpdate or
     * checkForHeadRenderUpdate call.
     */
    private File skinUpdateCheck;
    /**
     * Holds the render most recently decoded by either render download before it is resized.
     */
    BufferedImage image;

    public static Util getInstance() {
        return instance;
    }

    /**
     * Returns the digest as 64 lowercase hex characters. The same IP always gives the same string,
     * and these strings are the keys read from the players config by the download and check
     * methods.
     */
    public String hashPlayerIP(String ip){
        return Hashing.sha256().hashString(ip,StandardCharsets.UTF_8).toString();
    }

    /**
     * The path is the data folder plus a single child, and mkdir creates only that last level. A
     * folder that already exists is left alone, and nothing is logged.
     */
    public void createFolder(String folderName){
        File iconFolder = new File(DynamicMotd.getInstance().getDataFolder() + "/" + folderName);
        if (!iconFolder.exists()){
            try {
                iconFolder.mkdir();
                if (!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))){
                    DynamicMotd.getInstance().getLogger().info("Successfully created the " + folderName + " folder!");
                }
            }catch(Exception e){
                if (!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                    e.printStackTrace();
                    DynamicMotd.getInstance().getLogger().warning("Could not create the " + folderName + " folder!");
                }
            }
        }
    }
    
    public int randInt(int min, int max){
        Random r = new Random();
        // nextInt gives 0 to max - min and min is added, so for min 3 and max 5 results run from
        // 3 to 5. A result of 0 or less, only possible for a min below 1, is returned as 1. If max
        // is below min, nextInt throws IllegalArgumentException.
        int randnum = r.nextInt(max - min + 1) + min;
        if (randnum <= 0){
            return 1;
        }
        return randnum;
    }

    /**
     * Does nothing when the hashed IP has no entry, when player-heads is not a directory, or when
     * a file named name.png already exists, matched ignoring case. Otherwise it requests a
     * 64-pixel avatar with overlay and saves it.
     */
    public void downloadPlayerHeadImage(Player player){
        try{
            String hashedIP = hashPlayerIP(player.getAddress().getAddress().getHostAddress());
            // The entry is a section keyed by the hashed IP, and the player name is read from its
            // name child.
            if(DynamicMotd.getPlayersConfig().contains(hashedIP)) {
                String playerName = DynamicMotd.getPlayersConfig().getString(hashedIP + ".name");
                File playerHeadFolder = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads");
                // This method never creates the folder, so a missing player-heads folder means no
                // download at all.
                if(playerHeadFolder.isDirectory()){
                    for(File head: playerHeadFolder.listFiles()){
                        if(head.getName().equalsIgnoreCase(playerName + ".png")){
                            return;
                        }
                    }
                }
                else{
                    return;
                }
                String size = "64";
                URL url = new URL("https://crafatar.com/avatars/" + playerName + "?size=" + size +"&overlay");
                InputStream in = new BufferedInputStream(url.openStream());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n = 0;
                // Reads 1024-byte chunks until read returns -1, building the whole response in
                // memory. A failed read jumps to the catch before the output file is opened, so no
                // partial file is written.
                while (-1!=(n=in.read(buf)))
                {
                    out.write(buf, 0, n);
                }
                out.close();
                in.close();
                byte[] response = out.toByteArray();

                // The file is saved lowercased. The case-insensitive check above still matches it
                // on later calls, so a stored steve.png blocks another download for Steve.
                FileOutputStream fos = new FileOutputStream(DynamicMotd.getInstance().getDataFolder() + "/player-heads/" + playerName.toLowerCase() + ".png");
                fos.write(response);
                fos.close();
                if (!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                    DynamicMotd.getInstance().getLogger().info("Downloaded player head image for " + playerName);
                }
            }
        }catch (Exception ex){
            // Any failure, including a network error or an unknown name, ends here and leaves the
            // folder unchanged.
            if (!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                ex.printStackTrace();
                DynamicMotd.getInstance().getLogger().warning("Could not download image!");
            }
        }

    }

    /**
     * Returns true only when a stored head exists for the name under hashedIP, a fresh download
     * differs from it, and the head was fetched again. Returns false for an unknown IP, a missing
     * folder, no stored head, identical images, a failed temporary download, or any exception.
     */
    public boolean checkForSkinUpdate(String player, String hashedIP){
        try{
            if(DynamicMotd.getPlayersConfig().contains(hashedIP)) {
                String playerName = DynamicMotd.getPlayersConfig().getString(hashedIP + ".name");
                File playerHeadFolder = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads");
                if(playerHeadFolder.isDirectory()){
                    for(File head: playerHeadFolder.listFiles()){
                        if(head.getName().equalsIgnoreCase(playerName + ".png")){
                            // downloadPlayerHead returns early if name_skinupdatecheck.png already
                            // exists. In that case the file already on disk is the one compared.
                            downloadPlayerHead(playerName,  playerName.toLowerCase()+"_skinupdatecheck");
                            skinUpdateCheck = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads/" + playerName.toLowerCase()+"_skinupdatecheck.png");
                            // compareImages also returns false when either file cannot be read. A
                            // missing temporary file therefore goes to the else branch, whose
                            // exists checks prevent the stored head from being deleted.
                            if(compareImages(head,skinUpdateCheck)){
                                // Identical images: the temporary file is removed and false is
                                // returned, so a matched check leaves only the original head on
                                // disk.
                                if(skinUpdateCheck.exists()) {
                                    skinUpdateCheck.delete();
                                    if(!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                                        DynamicMotd.getInstance().getLogger().info("Found no new skins from user " + playerName);
                                    }
                                    return false;
                                }
                            }
                            else{
                                // The images differ, so the stored head is deleted and fetched
                                // again under its lowercased name. A failed temporary download
                                // leaves the stored head in place, and the method returns false.
                                if(head.exists() && skinUpdateCheck.exists()){
                                    head.delete();
                                    // The head was deleted just before this call, so
                                    // downloadPlayerHead's existence scan no longer finds it and
                                    // makes a second request. The temporary file is not renamed.
                                    downloadPlayerHead(playerName, playerName.toLowerCase());
                                    if(skinUpdateCheck.exists()) {
                                        skinUpdateCheck.delete();
                                        if(!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                                            DynamicMotd.getInstance().getLogger().info("Found a new skin for user " + playerName + ", downloaded new file!");
                                        }
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                else{
                    // A missing player-heads folder means nothing can be compared.
                    return false;
                }
            }
        }catch (Exception ex){
            if (!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                ex.printStackTrace();
                DynamicMotd.getInstance().getLogger().warning("Could not download image!");
            }
        }
        // Reached for an unknown IP, when no stored head matched, or after a caught exception.
        return false;
    }

    /**
     * Unlike downloadPlayerHeadImage, this method uses fileName exactly as given and still tries
     * the download when the folder is not a directory. Without the folder, opening the output
     * stream throws and the catch below handles it.
     */
    public void downloadPlayerHead(String playerName, String fileName){
        try{
            File playerHeadFolder = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads");
            if(playerHeadFolder.isDirectory()){
                for(File head: playerHeadFolder.listFiles()){
                    if(head.getName().equalsIgnoreCase(fileName + ".png")){
                        return;
                    }
                }
            }
            String size = "64";
            URL url = new URL("https://crafatar.com/avatars/" + playerName + "?size=" + size + "&overlay");
            InputStream in = new BufferedInputStream(url.openStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n = 0;
            while (-1 != (n = in.read(buf))) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            byte[] response = out.toByteArray();

            FileOutputStream fos = new FileOutputStream(DynamicMotd.getInstance().getDataFolder() + "/player-heads/" + fileName + ".png");
            fos.write(response);
            fos.close();
            // Temporary comparison downloads are written without a log line. Only real head files
            // are announced.
            if(!(fileName.equalsIgnoreCase(playerName.toLowerCase() + "_skinupdatecheck"))) {
                if (!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                    DynamicMotd.getInstance().getLogger().info("Downloaded player head image " + fileName);
                }
            }
        }catch (Exception ex){
            if (!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                ex.printStackTrace();
                DynamicMotd.getInstance().getLogger().warning("Could not download image!");
            }
        }
    }

    /**
     * Follows the same lookup and skip rules as downloadPlayerHeadImage but requests a head render
     * at scale 10. It stores the render as name_render.png and then shrinks that file to 64 by 64.
     */
    public void downloadPlayerHeadRender(Player player){
        try{
            String hashedIP = hashPlayerIP(player.getAddress().getAddress().getHostAddress());
            if(DynamicMotd.getPlayersConfig().contains(hashedIP)) {
                String playerName = DynamicMotd.getPlayersConfig().getString(hashedIP + ".name");
                File playerHeadFolder = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads");
                if(playerHeadFolder.isDirectory()){
                    for(File head: playerHeadFolder.listFiles()){
                        if(head.getName().equalsIgnoreCase(playerName + "_render.png")){
                            return;
                        }
                    }
                }
                else{
                    return;
                }
                String scale = "10";
                URL url = new URL("https://crafatar.com/renders/head/" + playerName + "?scale=" + scale +"&overlay");
                InputStream in = new BufferedInputStream(url.openStream());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n = 0;
                while (-1!=(n=in.read(buf)))
                {
                    out.write(buf, 0, n);
                }
                out.close();
                in.close();
                byte[] response = out.toByteArray();

                FileOutputStream fos = new FileOutputStream(DynamicMotd.getInstance().getDataFolder() + "/player-heads/" + playerName.toLowerCase() + "_render.png");
                fos.write(response);
                fos.close();
                // scale the downloaded render down to 64x64 in place
                File headRender = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads/" + playerName.toLowerCase() + "_render.png");
                // ImageIO.read returns null for bytes it cannot decode, and resizeImage then
                // throws NullPointerException. The outer catch handles it, and the unresized
                // download stays on disk.
                image = ImageIO.read(headRender);
                BufferedImage finalRender = resizeImage(image, 64, 64);
                File output = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads/" + playerName.toLowerCase() + "_render.png");
                // Overwrites the freshly downloaded file with the resized image, so stored renders
                // are always 64 by 64 once this step succeeds.
                ImageIO.write(finalRender, "png", output);
                if (!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                    DynamicMotd.getInstance().getLogger().info("Downloaded player head render for " + playerName);
                }
            }
        }catch (Exception ex){
            if (!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                ex.printStackTrace();
                DynamicMotd.getInstance().getLogger().warning("Could not download image!");
            }
        }

    }

    /**
     * Stores the render under fileName as given. Unlike downloadPlayerHead, it returns without
     * downloading when player-heads is not a directory.
     */
    public void downloadHeadRender(String playerName, String fileName){
        try{
            File playerHeadFolder = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads");
            if(playerHeadFolder.isDirectory()){
                for(File head: playerHeadFolder.listFiles()){
                    if(head.getName().equalsIgnoreCase(fileName + ".png")){
                        return;
                    }
                }
            }
            else{
                return;
            }
            String scale = "10";
            URL url = new URL("https://crafatar.com/renders/head/" + playerName + "?scale=" + scale + "&overlay");
            InputStream in = new BufferedInputStream(url.openStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n = 0;
            while (-1 != (n = in.read(buf))) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            byte[] response = out.toByteArray();

            FileOutputStream fos = new FileOutputStream(DynamicMotd.getInstance().getDataFolder() + "/player-heads/" + fileName + ".png");
            fos.write(response);
            fos.close();
            File headRender = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads/" + fileName + ".png");
            // Temporary renders are resized too, so checkForHeadRenderUpdate compares two images
            // scaled by the same code. Identical source renders then produce identical buffers.
            image = ImageIO.read(headRender);
            BufferedImage finalRender = resizeImage(image, 64, 64);
            File output = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads/" + fileName + ".png");
            ImageIO.write(finalRender, "png", output);
            // Like downloadPlayerHead, this stays silent for temporary _skinupdatecheck renders.
            if(!(fileName.equalsIgnoreCase(playerName.toLowerCase() + "_skinupdatecheck"))) {
                if (!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                    DynamicMotd.getInstance().getLogger().info("Downloaded player head render " + fileName);
                }
            }
        }catch (Exception ex){
            if (!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                ex.printStackTrace();
                DynamicMotd.getInstance().getLogger().warning("Could not download image!");
            }
        }
    }

    /**
     * Works like checkForSkinUpdate but on name_render.png, fetching the temporary render and the
     * replacement through downloadHeadRender.
     */
    public boolean checkForHeadRenderUpdate(String player, String hashedIP){
        try{
            if(DynamicMotd.getPlayersConfig().contains(hashedIP)) {
                String playerName = DynamicMotd.getPlayersConfig().getString(hashedIP + ".name");
                File playerHeadFolder = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads");
                if(playerHeadFolder.isDirectory()){
                    for(File head: playerHeadFolder.listFiles()){
                        if(head.getName().equalsIgnoreCase(playerName + "_render.png")){
                            // If name_skinupdatecheck.png is already present, downloadHeadRender
                            // skips the request, and the existing file is compared instead.
                            downloadHeadRender(playerName, playerName.toLowerCase()+"_skinupdatecheck");
                            skinUpdateCheck = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads/" + playerName.toLowerCase()+"_skinupdatecheck.png");
                            if(compareImages(head,skinUpdateCheck)){
                                if(skinUpdateCheck.exists()) {
                                    skinUpdateCheck.delete();
                                    if(!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                                        DynamicMotd.getInstance().getLogger().info("Found no new skins from user " + playerName);
                                    }
                                    return false;
                                }
                            }
                            else{
                                // As for heads, a failed temporary download keeps the stored
                                // render.
                                if(head.exists() && skinUpdateCheck.exists()){
                                    head.delete();
                                    // The stored render was just deleted, so this call passes its
                                    // existence check and fetches and resizes a fresh name_render
                                    // file.
                                    downloadHeadRender(playerName, playerName.toLowerCase() + "_render");
                                    if(skinUpdateCheck.exists()) {
                                        skinUpdateCheck.delete();
                                        if(!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                                            DynamicMotd.getInstance().getLogger().info("Found a new head render for user " + playerName + ", downloaded new file!");
                                        }
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                else{
                    return false;
                }
            }
        }catch (Exception ex){
            if (!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                ex.printStackTrace();
                DynamicMotd.getInstance().getLogger().warning("Could not download image!");
            }
        }
        // The same fall-through as checkForSkinUpdate: unknown IP, no matching render, or a caught
        // exception.
        return false;
    }

    /**
     * Returns true only when both files decode, their data buffers hold the same number of
     * elements, and every element is equal. Layout matters, not just pixels: a 64 by 64
     * TYPE_INT_ARGB image has 4096 elements while a 4BYTE_ABGR one has 16384, so those two compare
     * unequal at the size check even if they show the same picture.
     */
    public boolean compareImages(File fileA, File fileB) {
        try {
            // take buffer data from both image files //
            BufferedImage biA = ImageIO.read(fileA);
            DataBuffer dbA = biA.getData().getDataBuffer();
            int sizeA = dbA.getSize();
            BufferedImage biB = ImageIO.read(fileB);
            DataBuffer dbB = biB.getData().getDataBuffer();
            int sizeB = dbB.getSize();
            // compare data-buffer objects //
            if(sizeA == sizeB) {
                // Stops at the first differing element. Equal images cost a full pass, for example
                // 4096 comparisons for a 64 by 64 INT_ARGB pair.
                for(int i=0; i<sizeA; i++) {
                    if(dbA.getElem(i) != dbB.getElem(i)) {
                        return false;
                    }
                }
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception e) {
            // A missing file, an unreadable file, or a null decode result all land here and count
            // as different images.
            if(!(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))) {
                DynamicMotd.getInstance().getLogger().warning("Failed to compare image files ...");
            }
            return false;
        }
    }

    /**
     * Keeps the source's image type. A source whose getType is TYPE_CUSTOM makes the BufferedImage
     * constructor throw IllegalArgumentException, which the render methods catch.
     */
    public BufferedImage resizeImage(BufferedImage img, int newW, int newH) {
        int w = img.getWidth();
        int h = img.getHeight();
        BufferedImage dimg = new BufferedImage(newW, newH, img.getType());
        Graphics2D g = dimg.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Maps the whole source rectangle onto the whole target with bilinear filtering, so the
        // aspect ratio is not kept: a 200 by 100 image becomes 64 by 64, stretched vertically.
        g.drawImage(img, 0, 0, newW, newH, 0, 0, w, h, null);
        // Releases the graphics context once drawing is done. The returned image keeps what was
        // drawn.
        g.dispose();
        return dimg;
    }
}
