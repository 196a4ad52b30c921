-- AdventReflections.sql: builds src/main/assets/AdventReflections.sqlite, the bundled database of
-- the BRF_ADVENTREFLECTIONS build. All text is invented sample text.
--   rm -f src/main/assets/AdventReflections.sqlite && sqlite3 src/main/assets/AdventReflections.sqlite < src/main/sql/AdventReflections.sql
-- Tables as in Reflections.sql. One reading a day through Advent 2015, 2015-11-30 .. 2015-12-25
-- (Z_PK 1..26), the window the app's Advent checks use; 470534400 is 2015-11-30 00:00 UTC.

BEGIN;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE ZONTHISDATA (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZDURATION_ INTEGER, ZDATE_ INTEGER, ZCSSFAMILY_ VARCHAR, ZCONTRIBUTOR_ VARCHAR,
  ZOTHERDATEINFO_ VARCHAR, ZREF_ VARCHAR, ZTHEDATA_ VARCHAR NOT NULL, ZTITLE_ VARCHAR);

-- ZID_ is the ZID_ of the reading; ZDURATION_ and ZSTARTTIME_ are seconds into audio/<date>.mp3.
CREATE TABLE ZAUDIOCHAPTER (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZDURATION_ REAL, ZSTARTTIME_ REAL, ZNAME_ VARCHAR);

CREATE TABLE ZCONTRIBUTORS (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZBIOG_ VARCHAR, ZCONTRIBUTOR_ VARCHAR, ZINITIAL_ VARCHAR, ZSORTORDER_ VARCHAR);

CREATE TABLE ZCONTENTS (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZENDDATE_ INTEGER, ZSTARTDATE_ INTEGER, ZCONTRIBUTOR_ VARCHAR, ZTITLE_ VARCHAR);

-- The contributor the readings name, as in Reflections.sql.
INSERT INTO ZCONTRIBUTORS VALUES
 (1, 3, 1, 102, 'Owen Treharne is a parish priest in a hill-country town. He keeps bees, walks a great deal and writes short meditations for his congregation.', 'Owen Treharne', 'T', 'Treharne');

-- Three series over the readings: two weeks, a week and the last five days; end date = midnight of the last day.
INSERT INTO ZCONTENTS VALUES
 (1, 2, 1, 351, 470534400 + 13 * 86400, 470534400, 'Owen Treharne', 'Watch and wait'),
 (2, 2, 1, 352, 470534400 + 20 * 86400, 470534400 + 14 * 86400, 'Owen Treharne', 'Make straight the paths'),
 (3, 2, 1, 353, 470534400 + 25 * 86400, 470534400 + 21 * 86400, 'Owen Treharne', 'God with us');

WITH RECURSIVE days(n, d) AS (SELECT 0, 470534400 UNION ALL SELECT n + 1, d + 86400 FROM days WHERE n < 25),
 r AS (SELECT n, d, date(d + 978307200, 'unixepoch') AS iso, 'Luke ' || (n % 3 + 1) || '.1-7' AS ref,
              CASE n % 3 WHEN 0 THEN 'Keep awake' WHEN 1 THEN 'Prepare the way' ELSE 'A light is coming' END AS title FROM days)
INSERT INTO ZONTHISDATA SELECT n + 1, 5, 1, 15001 + n, 0, d, 'Reflections', 'Owen Treharne', 'Advent', ref,
  '<div class=''heading''>Advent</div>' || char(10) ||
  '<div class=''date''>' || iso || '</div>' || char(10) ||
  '<div class="psalm-ref">Psalm ' || (n % 150 + 1) || '</div>' || char(10) ||
  '<div class="ref">' || ref || '</div>' || char(10) ||
  '<div class=''ReflectionText''><p class="text0">Day ' || (n + 1) || ' of Advent. ' || ref ||
  ' asks us to wait with open hands, trusting that the promise will come in its own time.</p></div>' || char(10) ||
  '<div class=''Collect''><div class=''CollectTitle''>Collect</div><div class=''CollectText''>Coming Lord, keep us watchful and glad. Amen.</div></div>',
  title || ' (day ' || (n + 1) || ')'
FROM r ORDER BY n;

-- Four three-second chapters of src/main/assets/audio/Friday 25 December 2015.mp3 (ZID_ 15026).
INSERT INTO ZAUDIOCHAPTER VALUES
 (1, 6, 1, 15026, 3.0, 0.0, 'Introduction'),
 (2, 6, 1, 15026, 3.0, 3.0, 'Reading'),
 (3, 6, 1, 15026, 3.0, 6.0, 'Reflection'),
 (4, 6, 1, 15026, 3.0, 9.0, 'Collect');

COMMIT;
