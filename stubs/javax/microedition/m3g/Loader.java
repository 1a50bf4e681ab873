/*
 * Stand-in for JSR-184 M3G (javax.microedition.m3g) for running under MicroEmulator, which has no
 * M3G. It draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads an M3G file from the class path: the file identifier, then sections of objects (type
 * byte, length, data; little-endian). It builds the Image2D, Texture2D, Appearance and Mesh
 * objects and returns the meshes in file order. Other object types are skipped. Compressed
 * sections and external references are not supported.
 */
public class Loader {
    private static final byte[] IDENTIFIER = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

    private final byte[] data;
    private int pos;
    /** Objects by index: 0 is the null reference, 1 the header object. */
    private final Vector objects = new Vector();

    private Loader(byte[] data) {
        this.data = data;
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        return new Loader(buf.toByteArray()).readFile();
    }

    private Object3D[] readFile() throws IOException {
        for (pos = 0; pos < IDENTIFIER.length; pos++) {
            if (pos >= data.length || data[pos] != IDENTIFIER[pos]) {
                throw new IOException("not an M3G file");
            }
        }
        Vector meshes = new Vector();
        objects.addElement(null);
        while (pos < data.length) {
            int sectionStart = pos;
            int compression = readByte();
            int sectionLength = readInt();
            readInt(); // uncompressed length
            if (compression != 0) {
                throw new IOException("compressed section");
            }
            int objectsEnd = sectionStart + sectionLength - 4; // the Adler-32 checksum follows
            while (pos < objectsEnd) {
                int type = readByte();
                int length = readInt();
                int next = pos + length;
                Object object = readObject(type);
                if (object instanceof Mesh) {
                    meshes.addElement(object);
                }
                objects.addElement(object);
                pos = next;
            }
            pos = objectsEnd + 4;
        }
        Object3D[] result = new Object3D[meshes.size()];
        meshes.copyInto(result);
        return result;
    }

    private Object readObject(int type) throws IOException {
        switch (type) {
            case 3: { // Appearance
                skipObject3D();
                pos += 1 + 4 * 4; // layer; compositing mode, fog, polygon mode, material
                Appearance appearance = new Appearance();
                int count = readInt();
                for (int i = 0; i < count; i++) {
                    appearance.setTexture(i, (Texture2D) reference());
                }
                return appearance;
            }
            case 10: { // Image2D
                skipObject3D();
                int format = readByte();
                pos++; // isMutable
                int width = readInt();
                int height = readInt();
                return new Image2D(format, width, height);
            }
            case 14: { // Mesh
                skipObject3D();
                skipTransformable();
                pos += 3 + 4; // enableRendering, enablePicking, alphaFactor; scope
                if (readByte() != 0) {
                    pos += 2 + 4 + 4; // alignment targets and references
                }
                reference(); // vertex buffer
                Appearance[] appearances = new Appearance[readInt()];
                for (int i = 0; i < appearances.length; i++) {
                    reference(); // index buffer
                    appearances[i] = (Appearance) reference();
                }
                return new Mesh(appearances);
            }
            case 17: { // Texture2D
                skipObject3D();
                skipTransformable();
                Texture2D texture = new Texture2D((Image2D) reference());
                pos += 3; // blend colour
                texture.setBlending(readByte());
                int wrapS = readByte();
                texture.setWrapping(wrapS, readByte());
                int levelFilter = readByte();
                texture.setFiltering(levelFilter, readByte());
                return texture;
            }
            case 255:
                throw new IOException("external references");
            default:
                return null;
        }
    }

    private void skipObject3D() {
        pos += 4; // user ID
        int tracks = readInt();
        pos += 4 * tracks;
        int parameters = readInt();
        for (int i = 0; i < parameters; i++) {
            pos += 4; // parameter ID
            int length = readInt();
            pos += length;
        }
    }

    private void skipTransformable() {
        if (readByte() != 0) {
            pos += 10 * 4; // translation, scale, orientation angle and axis
        }
        if (readByte() != 0) {
            pos += 16 * 4; // general matrix
        }
    }

    private Object reference() {
        return objects.elementAt(readInt());
    }

    private int readByte() {
        return data[pos++] & 0xFF;
    }

    private int readInt() {
        int v = readByte();
        v |= readByte() << 8;
        v |= readByte() << 16;
        return v | (readByte() << 24);
    }
}
