/*
 * Stand-in for the Oracle client's oracle.sql.CLOB: a temporary character LOB held in memory. What is written
 * to its ASCII stream, or as characters from position 1, is read back as UTF-8 text; the statements of the
 * Oracle-driver stand-in bind it as text.
 */
package oracle.sql;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.rowset.serial.SerialClob;

public class CLOB implements Clob {

    public static final int DURATION_SESSION = 10;
    public static final int MODE_READWRITE = 1;

    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    /**
     * Holds the text in memory and ignores the connection, cache and duration, unlike Oracle,
     * which creates a temporary LOB in the database.
     */
    public static CLOB createTemporary(Connection connection, boolean cache, int duration) {
        return new CLOB();
    }

    public void open(int mode) {
    }

    public OutputStream getAsciiOutputStream() {
        return content;
    }

    public void close() {
    }

    public void freeTemporary() {
    }

    private Clob text() throws SQLException {
        return new SerialClob(new String(content.toByteArray(), StandardCharsets.UTF_8).toCharArray());
    }

    @Override
    public long length() throws SQLException {
        return text().length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        return text().getSubString(pos, length);
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return text().getCharacterStream();
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return text().getCharacterStream(pos, length);
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        return text().getAsciiStream();
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        return text().position(searchstr, start);
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        return text().position(searchstr, start);
    }

    /**
     * setString, setAsciiStream and truncate throw in this stub and setCharacterStream takes only
     * position 1, whereas Oracle's CLOB supports all of them.
     */
    @Override
    public int setString(long pos, String str) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        if (pos != 1) {
            throw new SQLFeatureNotSupportedException();
        }
        return new OutputStreamWriter(content, StandardCharsets.UTF_8);
    }

    @Override
    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void free() {
    }
}
