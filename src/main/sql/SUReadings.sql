-- SUReadings.sql: builds src/main/assets/SUReadings.sqlite, a bundled database for the
-- BRF_SU_DAILY_BREAD, BRF_SU_EWG and BRF_GUIDELINES builds. All text is invented sample text.
--   rm -f src/main/assets/SUReadings.sqlite && sqlite3 src/main/assets/SUReadings.sqlite < src/main/sql/SUReadings.sql
-- Table as in Reflections.sql. One reading a day, 2026-12-07 .. 2028-02-23 (Z_PK 1..444), in
-- 10-day series: day 0 of each opens it ("Series-" and a heading1 heading), days 1 and 4 are
-- "Way in" readings; 818294400 is 2026-12-07 00:00 UTC.

BEGIN;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE ZONTHISDATA (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZDURATION_ INTEGER, ZDATE_ INTEGER, ZCSSFAMILY_ VARCHAR, ZCONTRIBUTOR_ VARCHAR,
  ZOTHERDATEINFO_ VARCHAR, ZREF_ VARCHAR, ZTHEDATA_ VARCHAR NOT NULL, ZTITLE_ VARCHAR);

WITH RECURSIVE days(n, k, d) AS (SELECT 0, 0, 818294400 UNION ALL SELECT n + 1, (n + 1) % 10, d + 86400 FROM days WHERE n < 443),
 r AS (SELECT n, d, k, CASE k WHEN 0 THEN 'Series-Light in the darkness' WHEN 1 THEN 'Way in' WHEN 4 THEN 'Way in'
                           ELSE 'Day ' || (k + 1) END AS info,
              CASE WHEN k = 0 THEN 'Light in the darkness' WHEN k IN (1, 4) THEN 'Way in: the Word comes near'
                   ELSE 'The Word among us' END AS title FROM days)
INSERT INTO ZONTHISDATA SELECT n + 1, 5, 1, 30001 + n, 0, d, 'SU', 'Ruth Calloway', info, 'John 1',
  CASE WHEN k = 0 THEN '<div class="heading1">Light in the darkness</div><p>This series reads the first chapter of John slowly, a few verses a day.</p>'
       ELSE '<div class="passage">John 1.' || k || '</div><p>Read the verse twice. What does it say about the one who comes into the world?</p>' END,
  title || ' (' || date(d + 978307200, 'unixepoch') || ')'
FROM r ORDER BY n;

COMMIT;
