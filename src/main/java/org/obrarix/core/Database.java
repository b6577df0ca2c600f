/*
 * Holds one JDBC connection shared by all callers, so open must run before any other method.
 * query, execute and insert each prepare a statement, bind parameters by position and wrap any
 * SQLException in an IllegalStateException, so callers handle no checked exceptions.
 */
package org.obrarix.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The embedded H2 database; a new one is created and seeded from schema.sql.
 */
public final class Database
{
	private static Connection connection;

	public static void open(final String url) throws SQLException
	{
		connection = DriverManager.getConnection(url);
		try (ResultSet tables = connection.getMetaData().getTables(null, "PUBLIC", "USERS", null))
		{
			// A missing USERS table in schema PUBLIC marks a fresh database, which is then built
			// by running schema.sql from the classpath; an existing one is left as it is.
			if (!tables.next())
			{
				connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
				Logger.getInstance().info("Database", "Created and seeded a new database.");
			}
		}
	}

	/**
	 * Returns each row as its column values in select order.
	 */
	public static List<Object[]> query(final String sql, final Object... params)
	{
		try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery())
		{
			final List<Object[]> rows = new ArrayList<Object[]>();
			// The column count comes from the result metadata, so each array has one entry per
			// selected column, indexed from 0 while JDBC counts from 1.
			final int columns = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				final Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++)
				{
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			return rows;
		}
		catch (final SQLException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	public static int execute(final String sql, final Object... params)
	{
		try (PreparedStatement st = prepare(sql, params))
		{
			return st.executeUpdate();
		}
		catch (final SQLException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Returns the generated id of the new row.
	 */
	public static int insert(final String sql, final Object... params)
	{
		try (PreparedStatement st = prepare(sql, params))
		{
			st.executeUpdate();
			try (ResultSet keys = st.getGeneratedKeys())
			{
				// Reads only the first generated key of the first row.
				keys.next();
				return keys.getInt(1);
			}
		}
		catch (final SQLException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	private static PreparedStatement prepare(final String sql, final Object... params) throws SQLException
	{
		// Every statement asks for generated keys so insert can read them; params bind to
		// placeholders 1, 2, 3 and on, in order.
		final PreparedStatement st = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < params.length; i++)
		{
			st.setObject(i + 1, params[i]);
		}
		return st;
	}
}
