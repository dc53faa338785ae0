import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class DataReader {

    private boolean fixedLength;

    private int length;

    private DataInputStream input;

    private ByteArrayOutputStream output;

    private DataReader() {

    }

    public static DataReader wrap(byte[] array, int offset, int length) {
        DataReader stream = new DataReader();
        ByteArrayInputStream in = new ByteArrayInputStream(array, offset, length);
        stream.input = new DataInputStream(in);
        stream.length = length;
        stream.fixedLength = true;
        return stream;
    }

    public final int size() {
        return (fixedLength) ? length : output.size();
    }

    public final boolean readBoolean() throws EOFException {
        try {
            return input.readBoolean();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            return false;
        }
    }

    public final byte readByte() throws EOFException {
        try {
            return input.readByte();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            return 0;
        }
    }

    public final int readUnsignedByte() throws EOFException {
        try {
            return input.readUnsignedByte();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            return 0;
        }
    }

    public final short readShort() throws EOFException {
        try {
            return input.readShort();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            return 0;
        }
    }

    public final int readInt() throws EOFException {
        try {
            return input.readInt();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            return 0;
        }
    }
}
