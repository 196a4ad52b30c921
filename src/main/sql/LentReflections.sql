-- LentReflections.sql: builds src/main/assets/LentReflections.sqlite, the bundled database of the
-- BRF_LENTREFLECTIONS build. All text is invented sample text.
--   rm -f src/main/assets/LentReflections.sqlite && sqlite3 src/main/assets/LentReflections.sqlite < src/main/sql/LentReflections.sql
-- Tables as in Reflections.sql. One reading a day through Lent 2018, 2018-02-14 .. 2018-03-31
-- (Z_PK 1..46), the window the app's Lent checks use; 540259200 is 2018-02-14 00:00 UTC.

BEGIN;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE ZONTHISDATA (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZDURATION_ INTEGER, ZDATE_ INTEGER, ZCSSFAMILY_ VARCHAR, ZCONTRIBUTOR_ VARCHAR,
  ZOTHERDATEINFO_ VARCHAR, ZREF_ VARCHAR, ZTHEDATA_ VARCHAR NOT NULL, ZTITLE_ VARCHAR);

WITH RECURSIVE days(n, d) AS (SELECT 0, 540259200 UNION ALL SELECT n + 1, d + 86400 FROM days WHERE n < 45),
 r AS (SELECT n, d, date(d + 978307200, 'unixepoch') AS iso, 'Mark ' || (n % 16 + 1) || '.1-9' AS ref,
              CASE n % 4 WHEN 0 THEN 'Dust and breath' WHEN 1 THEN 'The narrow way' WHEN 2 THEN 'Bread in the desert'
                         ELSE 'Turning home' END AS title FROM days)
INSERT INTO ZONTHISDATA SELECT n + 1, 5, 1, 25001 + n, 0, d, 'Reflections', 'Hannah Merriweather', 'Lent', ref,
  '<div class=''heading''>Lent</div>' || char(10) ||
  '<div class=''date''>' || iso || '</div>' || char(10) ||
  '<div class="psalm-ref">Psalm ' || (n % 150 + 1) || '</div>' || char(10) ||
  '<div class="ref">' || ref || '</div>' || char(10) ||
  '<div class=''ReflectionText''><p class="text0">Day ' || (n + 1) || ' of Lent. In ' || ref ||
  ' we walk a little further into the wilderness, carrying only what we need and listening for the voice that calls us by name.</p></div>' || char(10) ||
  '<div class=''Collect''><div class=''CollectTitle''>Collect</div><div class=''CollectText''>Patient God, lead us through these forty days and bring us home to you. Amen.</div></div>',
  title || ' (day ' || (n + 1) || ')'
FROM r ORDER BY n;

COMMIT;
