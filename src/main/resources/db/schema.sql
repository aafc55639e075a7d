-- PostgreSQL schema of the configuration store (stands in for the Oracle schema the code was written for).
-- config_description_pkg is a schema of functions in place of the PL/SQL package; the oracle.* client
-- stand-in under stubs/oracle maps cursor out-parameters, CONFIG_INFO arrays and CLOBs onto it.

CREATE TABLE IF NOT EXISTS CONFIG (
    ID   SERIAL PRIMARY KEY,
    TYPE VARCHAR(512) NOT NULL,
    NAME VARCHAR(512) NOT NULL,
    DATA TEXT
);

CREATE TABLE IF NOT EXISTS USERXCONFIGTBL (
    USERID   VARCHAR(128) NOT NULL,
    CONFIGID INTEGER NOT NULL REFERENCES CONFIG (ID) ON DELETE CASCADE,
    PRIMARY KEY (USERID, CONFIGID)
);

CREATE TABLE IF NOT EXISTS USERS (
    USERID VARCHAR(128) PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS USERINFO (
    USERID     VARCHAR(128) PRIMARY KEY REFERENCES USERS (USERID) ON DELETE CASCADE,
    LOGINID    VARCHAR(64),
    FIRSTNAME  VARCHAR(64),
    LASTNAME   VARCHAR(64),
    SUBID      VARCHAR(64),
    COMPID     VARCHAR(64),
    USRLEVEL   VARCHAR(32),
    PASSWORD   VARCHAR(128),
    EMAIL      VARCHAR(128),
    ROLES      VARCHAR(1024),
    USERAUTH   VARCHAR(64),
    CONNECT    BOOLEAN DEFAULT FALSE,
    PROPERTIESCONFIGID INTEGER DEFAULT -1,
    LICENSEKEY TEXT
);

CREATE TABLE IF NOT EXISTS FLATFILETBL (
    FILENAME  VARCHAR(512),
    POINTER   BIGINT,
    CACHEID   VARCHAR(128),
    TIMESTAMP TIMESTAMP
);

DO $$ BEGIN
    CREATE TYPE config_info AS (configdescriptionpath VARCHAR(512), instancename VARCHAR(512));
EXCEPTION WHEN duplicate_object THEN NULL;
END $$;

CREATE SCHEMA IF NOT EXISTS config_description_pkg;

-- users (GLOBAL included) assigned to any of the given config paths
CREATE OR REPLACE FUNCTION config_description_pkg.getassignedusers(paths config_info[]) RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
    OPEN c FOR SELECT DISTINCT x.USERID FROM USERXCONFIGTBL x JOIN CONFIG g ON g.ID = x.CONFIGID
        JOIN unnest(paths) p ON p.configdescriptionpath = g.TYPE AND p.instancename = g.NAME;
    RETURN c;
END $$ LANGUAGE plpgsql;

-- details of the users whose ids are given as 'u1,u2,...'
CREATE OR REPLACE FUNCTION config_description_pkg.get_users_fn(ids VARCHAR) RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
    OPEN c FOR SELECT USERID, FIRSTNAME, LASTNAME, SUBID, COMPID, USRLEVEL, LOGINID, ROLES, EMAIL
        FROM USERINFO WHERE USERID = ANY (string_to_array(ids, ','));
    RETURN c;
END $$ LANGUAGE plpgsql;

-- the subset of 'u1,u2,...' that are users (GLOBAL, the pseudo user of global configs, included)
CREATE OR REPLACE FUNCTION config_description_pkg.get_validuserids_fn(ids VARCHAR) RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
    OPEN c FOR SELECT u AS USERID FROM unnest(string_to_array(ids, ',')) u
        WHERE u = 'GLOBAL' OR EXISTS (SELECT 1 FROM USERS s WHERE s.USERID = u);
    RETURN c;
END $$ LANGUAGE plpgsql;

-- configs whose type matches the key (a path or a LIKE pattern) with the users they are assigned to (GLOBAL left out)
CREATE OR REPLACE FUNCTION config_description_pkg.getassignedconfigpathtousers(key VARCHAR) RETURNS refcursor AS $$
DECLARE c refcursor;
BEGIN
    OPEN c FOR SELECT g.TYPE, g.NAME, x.USERID, g.DATA FROM CONFIG g JOIN USERXCONFIGTBL x ON x.CONFIGID = g.ID
        WHERE g.TYPE LIKE key AND x.USERID <> 'GLOBAL';
    RETURN c;
END $$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION config_description_pkg.assignconfigs(paths config_info[], users VARCHAR[]) RETURNS void AS $$
    INSERT INTO USERXCONFIGTBL (USERID, CONFIGID)
    SELECT u, g.ID FROM CONFIG g JOIN unnest(paths) p ON p.configdescriptionpath = g.TYPE AND p.instancename = g.NAME
        CROSS JOIN unnest(users) u
    ON CONFLICT DO NOTHING;
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION config_description_pkg.unassignconfigs(paths config_info[], users VARCHAR[]) RETURNS void AS $$
    DELETE FROM USERXCONFIGTBL x USING CONFIG g, unnest(paths) p
    WHERE x.CONFIGID = g.ID AND p.configdescriptionpath = g.TYPE AND p.instancename = g.NAME
        AND x.USERID = ANY (users);
$$ LANGUAGE sql;

-- per-user custom columns, exported and imported with the user's data
CREATE TABLE IF NOT EXISTS CUSTOMCOLUMNTBL (
    USERID VARCHAR(128) NOT NULL,
    NAME   VARCHAR(256) NOT NULL,
    DATA   TEXT
);
