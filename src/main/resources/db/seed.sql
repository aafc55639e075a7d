-- Seed rows a first login needs: one administrator, login id "admin", password "admin" (stored Base64, as the
-- user pages store passwords). No licence is seeded.
INSERT INTO USERS (USERID) VALUES ('admin') ON CONFLICT DO NOTHING;
INSERT INTO USERINFO (USERID, LOGINID, FIRSTNAME, LASTNAME, SUBID, COMPID, USRLEVEL, PASSWORD, EMAIL, ROLES)
VALUES ('admin', 'admin', 'Admin', 'User', 'admin', 'ALDAVIO', '1', 'YWRtaW4=', 'admin@localhost', 'SUPER ADMIN')
ON CONFLICT DO NOTHING;
