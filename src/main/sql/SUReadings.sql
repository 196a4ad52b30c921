-- SUReadings.sql: builds src/main/assets/SUReadings.sqlite, a bundled database for the
-- BRF_SU_DAILY_BREAD, BRF_SU_EWG and BRF_GUIDELINES builds. All text is invented sample text.
--   rm -f src/main/assets/SUReadings.sqlite && sqlite3 src/main/assets/SUReadings.sqlite < src/main/sql/SUReadings.sql
-- Tables as in Reflections.sql. One reading a day, 2026-12-07 .. 2028-02-23 (Z_PK 1..444), in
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

CREATE TABLE ZCONTRIBUTORS (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZBIOG_ VARCHAR, ZCONTRIBUTOR_ VARCHAR, ZINITIAL_ VARCHAR, ZSORTORDER_ VARCHAR);

CREATE TABLE ZCONTENTS (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZENDDATE_ INTEGER, ZSTARTDATE_ INTEGER, ZCONTRIBUTOR_ VARCHAR, ZTITLE_ VARCHAR);

CREATE TABLE ZADDITIONALMATERIAL (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZREAD_ INTEGER, ZHTMLSTRING_ VARCHAR, ZTITLE_ VARCHAR);

INSERT INTO ZCONTRIBUTORS VALUES
 (1, 3, 1, 105, 'Ruth Calloway leads a Bible study group in a market town and writes notes that help readers take a passage slowly, a few verses at a time.', 'Ruth Calloway', 'C', 'Calloway');

-- One row for each 10-day series (i = 0..44), the last cut at the last reading; end date = midnight of the last day.
WITH RECURSIVE s(i, start) AS (SELECT 0, 818294400 UNION ALL SELECT i + 1, start + 10 * 86400 FROM s WHERE i < 44)
INSERT INTO ZCONTENTS SELECT i + 1, 2, 1, 601 + i, min(start + 9 * 86400, 818294400 + 443 * 86400), start,
  'Ruth Calloway', 'Light in the darkness' FROM s;

-- Guidelines: an undated item and a dated "Title [dd-MM-yyyy]" one from before the first reading.
INSERT INTO ZADDITIONALMATERIAL VALUES
 (1, 1, 1, 211, 0, '<h1>Using Guidelines</h1><p>Each series opens with an introduction; the notes that follow take the passage a few verses at a time.</p>', 'Using Guidelines'),
 (2, 1, 1, 212, 0, '<h1>From the editor</h1><p>This season we read the first chapter of John together, slowly and with time to pray.</p>', 'From the editor [01-11-2026]');

COMMIT;
