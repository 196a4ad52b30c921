-- SundayWorship.sql: builds src/main/assets/SundayWorship.sqlite, the bundled database of the
-- BRF_SUNDAYWORSHIP build: one set of six services for every Sunday, 2026-11-01 .. 2028-02-20.
-- The reading screen takes the first ZDAILYDATASET row of an 8-day window, so only Sundays are
-- in the table. All text is invented sample text.
--   rm -f src/main/assets/SundayWorship.sqlite && sqlite3 src/main/assets/SundayWorship.sqlite < src/main/sql/SundayWorship.sql
-- Tables and columns as in Reflections.sql (read by position).

BEGIN;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE ZDAILYDATASET (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER,
  ZEVENINGCONTEMPORARY INTEGER, ZEVENINGTRADITIONAL INTEGER, ZMORNINGCONTEMPORARY INTEGER,
  ZMORNINGTRADITIONAL INTEGER, ZNIGHTCONTEMPORARY INTEGER, ZNIGHTTRADITIONAL INTEGER,
  ZSETID INTEGER, ZDATE INTEGER, ZDATESTR VARCHAR);

CREATE TABLE ZHTMLDATA (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZIDNO INTEGER,
  ZHTML VARCHAR);

-- n = 0..68 weeks from Sunday 2026-11-01 (815184000); ZIDNO = 1000 + 10 * n + service.
WITH RECURSIVE w(n, d) AS (SELECT 0, 815184000 UNION ALL SELECT n + 1, d + 7 * 86400 FROM w WHERE n < 68)
INSERT INTO ZDAILYDATASET SELECT n + 1, 7, 1, 1002 + 10 * n, 1003 + 10 * n, 1000 + 10 * n, 1001 + 10 * n,
  1004 + 10 * n, 1005 + 10 * n, 701 + n, d, date(d + 978307200, 'unixepoch') FROM w;

WITH RECURSIVE w(n, d) AS (SELECT 0, 815184000 UNION ALL SELECT n + 1, d + 7 * 86400 FROM w WHERE n < 68),
 sv(s, name) AS (VALUES (0, 'Sunday Morning Worship (contemporary)'), (1, 'Sunday Morning Worship (traditional)'),
                        (2, 'Sunday Evening Worship (contemporary)'), (3, 'Sunday Evening Worship (traditional)'),
                        (4, 'Sunday Night Prayer (contemporary)'), (5, 'Sunday Night Prayer (traditional)'))
INSERT INTO ZHTMLDATA SELECT 6 * n + s + 1, 8, 1, 1000 + 10 * n + s,
  '<html><head><link href="CW2style.css" rel="stylesheet" type="text/css" /></head>' || char(10) ||
  '<body><h1>' || name || '</h1><p class="date">' || date(d + 978307200, 'unixepoch') || '</p>' || char(10) ||
  '<h2>Gathering</h2><p>We come together on the first day of the week to give thanks and to listen.</p>' || char(10) ||
  '<h2>The Word of God</h2><p>A reading and a short address are offered here for this Sunday.</p>' || char(10) ||
  '<h2>Prayers and Sending Out</h2><p>We pray for the church and the world, and go out in peace.</p></body></html>'
FROM w, sv ORDER BY n, s;

COMMIT;
