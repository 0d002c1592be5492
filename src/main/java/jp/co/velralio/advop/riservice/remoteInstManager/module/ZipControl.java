/*
 * Extracts every entry of a zip archive into a target directory, copying each file byte by byte
 * and creating directories as needed. unZip opens the archive and hands each entry to getEntry,
 * which maps the entry name to a path under the directory, rejects it through checkInside if it
 * resolves outside, and then writes it. The entry named exactly bootscript is written as
 * __bootscript.
 */
package jp.co.velralio.advop.riservice.remoteInstManager.module;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipControl {

    static final int EOF = -1;

    private void getEntry(ZipFile zf, String path, ZipEntry ze) throws ZipException,IOException{
        String filename = "";

        // Only a top-level entry named exactly bootscript is renamed; a nested entry such as
        // dir/bootscript keeps its name.
        if( ze.getName().equals("bootscript") ){
            filename = path + "/__bootscript";
        }else{
            filename = path + "/" + ze.getName();
        }
        File f = new File(filename);
        // Runs before any directory or file is created, so a rejected entry leaves nothing on
        // disk.
        checkInside(path, f, ze.getName());

        if(ze.isDirectory()){
            f.mkdirs();
        }else{
            BufferedInputStream in  = null;
            BufferedOutputStream out = null;
            try{
                in   = new BufferedInputStream(zf.getInputStream(ze));
                String s = f.getParent();
                if( s != null ){
                    File d = new File(s);
                    d.mkdirs();
                }
                // A file already at this path is overwritten.
                out  = new BufferedOutputStream(new FileOutputStream(f));
                int c;
                while((c = in.read()) != EOF){
                    out.write((byte)c);
                }
                out.flush();

            }finally{
                try{
                    if(in != null){
                        in.close();
                    }
                    if(out != null){
                        out.close();
                    }
                }catch( Exception e1 ){
                    e1.printStackTrace();
                }

            }
        }
    }

    private void checkInside(String path, File f, String name) throws ZipException, IOException{
        // Canonical paths resolve .. and symbolic links: with path /tmp/x, entry ../y gives
        // /tmp/y, which lacks the prefix /tmp/x/ and is rejected. The added separator stops
        // /tmp/xy from passing as inside /tmp/x.
        String base = new File(path + "/").getCanonicalPath();
        String target = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if( !target.equals(base) && !target.startsWith(prefix) ){
            throw new ZipException("invalid entry name: " + name);
        }
    }

    /**
     * An exception from any entry stops extraction and propagates; entries already written stay on
     * disk, and the archive is still closed.
     */
    public void unZip(String in, String path) throws ZipException, IOException {
        ZipFile zf = null;

        try{
            zf = new ZipFile(in);
            Enumeration entries = zf.entries();
            while(entries.hasMoreElements()){
                getEntry(zf,path,(ZipEntry)entries.nextElement());
            }
        }finally{
            if(zf != null){
                try{
                    zf.close();
                }catch( Exception ex ){
                    ex.printStackTrace();
                }
            }
        }
    }
}
