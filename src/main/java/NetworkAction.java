/*
 * Frames byte arrays on a stream: send writes one packet as '$', a four-byte length, '!', the
 * payload and '^', and receive reads one packet back, as the server's per-client loop does.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * 网络包协议为：
 * | 字节数      | 字段      | 含义
 * | 1          | $        | 起始符
 * | 4          |          | 数据大小
 * | 1          | !        | 标记符
 * | $          |          | 数据内容
 * | 1          | ^        | 分隔符
 */
public class NetworkAction {

    public static void send(OutputStream writer, byte[] data) throws IOException {
        // For a 3-byte payload the packet is 10 bytes, with the length stored big-endian as 00 00
        // 00 03.
        ByteBuffer packet = ByteBuffer.allocate(7 + data.length);
        packet.put(0, (byte) '$');
        packet.putInt(1, data.length);
        packet.put(5, (byte) '!');
        for (int offset = 0; offset < data.length; offset++)
            packet.put(6 + offset, data[offset]);
        packet.put(6 + data.length, (byte) '^');
        writer.write(packet.array());
    }

    public static byte[] receive(InputStream reader) throws IOException {
        byte[] headerData = new byte[6];
        // A short count means the stream ended before a full header arrived.
        int headerSize = reader.readNBytes(headerData, 0, headerData.length);
        if (headerSize < headerData.length)
            throw new EOFException();
        ByteBuffer header = ByteBuffer.wrap(headerData);
        if ('$' == header.get(0)
            && '!' == header.get(5)) {
            int size = header.getInt(1);
            if (size < 0)
                throw new IOException("Invalid packet size: " + size);
            // A 20000-byte payload is read in pieces of at most 8192 bytes; a size of 0 skips the
            // loop and yields an empty array.
            int chunkSize = Math.min(size, 8192);
            ByteArrayOutputStream data = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];
            int fetched, len = size;
            while (len > 0) {
                fetched = reader.read(chunk, 0, Math.min(len, chunk.length));
                if (fetched < 0)
                    throw new EOFException();
                data.write(chunk, 0, fetched);
                len -= fetched;
            }
            reader.read(); // 分隔符 ^
            return data.toByteArray();
        }
        // Reached when the header lacks either marker: the six bytes are already consumed and null
        // is returned.
        return null;
    }

}
