-- Psalms.sql: builds src/main/assets/Psalms.sqlite, the bundled database of the BRF_PSALMS build.
-- All text is invented sample text.
--   rm -f src/main/assets/Psalms.sqlite && sqlite3 src/main/assets/Psalms.sqlite < src/main/sql/Psalms.sql
-- Dates are seconds since 2001-01-01 00:00 UTC; 441763200 is 2015-01-01, inside both the Psalms
-- subscription window (2014-09-01 .. 2015-09-01) and the span getReadingsForPsalm searches.
-- Titles are "Psalm N" (getReadingsForPsalm reads the number after the space); refs are
-- "Psalm%20N vv" (BRFReading opens "VL HTML/Psalm N.html"). The first verse is the
-- <p class="ftxt"><b>..</b></p> the psalm lists show.

BEGIN;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE ZCONTRIBUTORS (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZBIOG_ VARCHAR, ZCONTRIBUTOR_ VARCHAR, ZINITIAL_ VARCHAR, ZSORTORDER_ VARCHAR);

CREATE TABLE ZONTHISDATA (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZDURATION_ INTEGER, ZDATE_ INTEGER, ZCSSFAMILY_ VARCHAR, ZCONTRIBUTOR_ VARCHAR,
  ZOTHERDATEINFO_ VARCHAR, ZREF_ VARCHAR, ZTHEDATA_ VARCHAR NOT NULL, ZTITLE_ VARCHAR);

INSERT INTO ZCONTRIBUTORS VALUES
 (1, 3, 1, 401, 'Miriam Ashcombe sings in a small village choir and writes about praying the psalms through the changing seasons of the year.', 'Miriam Ashcombe', 'A', 'Ashcombe'),
 (2, 3, 1, 402, 'Daniel Okonkwo-Reyes is a hospital porter and lay preacher who keeps a notebook of psalms read on night shifts.', 'Daniel Okonkwo-Reyes', 'O', 'Okonkwo-Reyes');

-- One reading per sample psalm, a day apart from 2015-01-01 (Z_PK = n, ZID_ = 30000 + n): psalms
-- 1, 3 / 7 are read on day 1 morning / evening of PsalmTable.csv, 20 / 23 on day 4. A time of day
-- with no reading at all makes getPsalmReadingsForDate list every reading, so both times of these
-- days have one.
WITH p(n, psalm, who, first) AS (VALUES
  (1, 1,  'Miriam Ashcombe',      'Sample opening line of Psalm 1, where the path begins.'),
  (2, 3,  'Daniel Okonkwo-Reyes', 'Sample opening line of Psalm 3, a cry in a crowded hour.'),
  (3, 7,  'Miriam Ashcombe',      'Sample opening line of Psalm 7, a plea to be judged fairly.'),
  (4, 20, 'Daniel Okonkwo-Reyes', 'Sample opening line of Psalm 20, a blessing for the day of trouble.'),
  (5, 23, 'Miriam Ashcombe',      'Sample opening line of Psalm 23, a song of being cared for.'))
INSERT INTO ZONTHISDATA SELECT n, 5, 1, 30000 + n, 0, 441763200 + (n - 1) * 86400, 'Psalms', who, '',
  'Psalm%20' || psalm || ' vv',
  '<html><head><title>Psalm ' || psalm || '</title></head><body>' || char(10) ||
  '<h1>Psalm ' || psalm || '</h1>' || char(10) ||
  '<p class="ftxt"><b>' || first || '</b></p>' || char(10) ||
  '<p>This reflection on Psalm ' || psalm || ' is sample text for the app. It asks what it means to pray these words at the start or the end of an ordinary day, and how an old song can carry the worries and thanks we bring with us today.</p>' || char(10) ||
  CASE WHEN psalm = 1 THEN '<p>Read on with <a href="Psalm-Link?Psalm%2023">Psalm 23</a>, or just its opening verses: <a href="Psalm-Verse?Psalm23.1-Psalm23.4">Psalm 23.1-4</a>.</p>' || char(10) ELSE '' END ||
  '<p class="contributor">' || who || '</p></body></html>',
  'Psalm ' || psalm
FROM p ORDER BY n;

COMMIT;
