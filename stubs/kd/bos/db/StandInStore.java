// Stand-in for the host platform's API (internal part): the store behind the stand-in, one in-memory H2 database.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.util.ScriptReader;

/**
 * The store: one in-memory H2 database with lower-case identifiers, started on first use with the
 * classpath resource /tda_schema.sql. All stand-in classes read and write it through connection();
 * the runner and the tests fill it with runScript and start over with reset().
 */
public final class StandInStore {
    private static final String SCHEMA = "/tda_schema.sql";

    /** the database's own connection */
    private static Connection connection;
    /** what callers get: the same connection, except that close() leaves it open */
    private static Connection shared;
    private static int generation;

    private StandInStore() {
    }

    /**
     * The store's connection, shared by all callers (auto-commit; its close() does nothing). Starts
     * the store with the schema on first use. After reset() call this again for the new store.
     */
    public static synchronized Connection connection() {
        if (connection == null) {
            generation++;
            String url = "jdbc:h2:mem:standin" + generation + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
            try {
                connection = DriverManager.getConnection(url, "sa", "");
            } catch (SQLException e) {
                throw new IllegalStateException("cannot start the store " + url, e);
            }
            Connection target = connection;
            shared = (Connection) Proxy.newProxyInstance(StandInStore.class.getClassLoader(), new Class<?>[] {Connection.class},
                    (proxy, method, args) -> {
                        if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
                            return null;
                        }
                        try {
                            return method.invoke(target, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
            try {
                runScript(readSchema());
            } catch (RuntimeException e) {
                reset();
                throw e;
            }
        }
        return shared;
    }

    /** Throws the current database away; the next use starts an empty one with the schema. */
    public static synchronized void reset() {
        if (connection == null) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("SHUTDOWN");
        } catch (SQLException e) {
            // the database is dropped either way
        }
        try {
            connection.close();
        } catch (SQLException e) {
            // already closed by the shutdown
        }
        connection = null;
        shared = null;
    }

    /** Runs each statement of an SQL text (statements end with ';'; -- and block comments are skipped). */
    public static synchronized void runScript(String sqlText) {
        try (ScriptReader reader = new ScriptReader(new StringReader(sqlText)); Statement statement = connection().createStatement()) {
            reader.setSkipRemarks(true);
            for (String sql = reader.readStatement(); sql != null; sql = reader.readStatement()) {
                if (sql.trim().isEmpty()) {
                    continue;
                }
                try {
                    statement.execute(sql);
                } catch (SQLException e) {
                    throw new IllegalStateException("statement failed: " + sql.trim() + ": " + e.getMessage(), e);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readSchema() {
        try (InputStream in = StandInStore.class.getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new IllegalStateException("schema resource " + SCHEMA + " not found on the classpath");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SCHEMA, e);
        }
    }
}
