-- Reflections.sql: builds src/main/assets/Reflections.sqlite, the bundled database of the
-- BRF_REFLECTIONS build. All text is invented sample text.
--   rm -f src/main/assets/Reflections.sqlite && sqlite3 src/main/assets/Reflections.sqlite < src/main/sql/Reflections.sql
-- Dates are seconds since 2001-01-01 00:00 UTC (BibleReadingCommon.tableDate); 815184000 is 2026-11-01.
-- Column order matters: BRFReading, DailyPrayerData and getHTMLForDPIDNO read "SELECT *" by position.
-- Date and id columns are INTEGER so comparisons with the app's string arguments are numeric.

BEGIN;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- As DatabaseControl creates it (it uses "create table if not exists").
CREATE TABLE ZFEEDITEMS (ZID_ integer primary key autoincrement, ZDATE_ integer not null,
  ZCOMPLETED_ integer not null, ZSQLFILENAME_ text not null);

CREATE TABLE ZCONTRIBUTORS (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZBIOG_ VARCHAR, ZCONTRIBUTOR_ VARCHAR, ZINITIAL_ VARCHAR, ZSORTORDER_ VARCHAR);

CREATE TABLE ZCONTENTS (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZENDDATE_ INTEGER, ZSTARTDATE_ INTEGER, ZCONTRIBUTOR_ VARCHAR, ZTITLE_ VARCHAR);

CREATE TABLE ZONTHISDATA (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZDURATION_ INTEGER, ZDATE_ INTEGER, ZCSSFAMILY_ VARCHAR, ZCONTRIBUTOR_ VARCHAR,
  ZOTHERDATEINFO_ VARCHAR, ZREF_ VARCHAR, ZTHEDATA_ VARCHAR NOT NULL, ZTITLE_ VARCHAR);

CREATE TABLE ZADDITIONALMATERIAL (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZREAD_ INTEGER, ZHTMLSTRING_ VARCHAR, ZTITLE_ VARCHAR);

-- ZID_ is the ZID_ of the reading; ZDURATION_ and ZSTARTTIME_ are seconds into audio/<date>.mp3.
CREATE TABLE ZAUDIOCHAPTER (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZDURATION_ REAL, ZSTARTTIME_ REAL, ZNAME_ VARCHAR);

-- Daily Prayer builds: columns 3-8 are ZHTMLDATA.ZIDNO values, 9 the set id, 10 the date.
CREATE TABLE ZDAILYDATASET (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER,
  ZEVENINGCONTEMPORARY INTEGER, ZEVENINGTRADITIONAL INTEGER, ZMORNINGCONTEMPORARY INTEGER,
  ZMORNINGTRADITIONAL INTEGER, ZNIGHTCONTEMPORARY INTEGER, ZNIGHTTRADITIONAL INTEGER,
  ZSETID INTEGER, ZDATE INTEGER, ZDATESTR VARCHAR);

-- getHTMLForDPIDNO reads column 4 (ZHTML).
CREATE TABLE ZHTMLDATA (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZIDNO INTEGER,
  ZHTML VARCHAR);

INSERT INTO ZCONTRIBUTORS VALUES
 (1, 3, 1, 101, 'Hannah Merriweather has spent twenty years as a hospital chaplain and now leads quiet days for busy people. She writes about prayer in ordinary places.', 'Hannah Merriweather', 'M', 'Merriweather'),
 (2, 3, 1, 102, 'Owen Treharne is a parish priest in a hill-country town. He keeps bees, walks a great deal and writes short meditations for his congregation.', 'Owen Treharne', 'T', 'Treharne'),
 (3, 3, 1, 103, 'Grace Adeyemi-Hall teaches biblical studies to adult learners and has a special interest in the prophets and the letters of the early church.', 'Grace Adeyemi-Hall', 'A', 'Adeyemi-Hall'),
 (4, 3, 1, 104, 'Tobias Fenwright is a retired schoolteacher and lay reader. He writes on wisdom, work and the life of faith in later years.', 'Tobias Fenwright', 'F', 'Fenwright');

-- The nine series repeat four times, back to back from 2026-11-01 to 2028-02-24; end date = midnight of the last day.
WITH RECURSIVE s(i, id, days, who, title) AS (VALUES
  (0, 301,  7, 'Hannah Merriweather', 'Songs for the road'),
  (1, 302, 21, 'Owen Treharne',       'Parables of the kingdom'),
  (2, 303, 14, 'Grace Adeyemi-Hall',  'Waiting in hope'),
  (3, 304, 12, 'Tobias Fenwright',    'Voices of the prophets'),
  (4, 305,  4, 'Hannah Merriweather', 'The Word made flesh'),
  (5, 306, 19, 'Owen Treharne',       'Journeys of faith'),
  (6, 307,  7, 'Grace Adeyemi-Hall',  'Letters to young churches'),
  (7, 308, 21, 'Tobias Fenwright',    'Wisdom for daily life'),
  (8, 309, 15, 'Hannah Merriweather', 'Into the wilderness')),
 k(i) AS (SELECT 0 UNION ALL SELECT i + 1 FROM k WHERE i < 35),
 c(i, start) AS (SELECT 0, 815184000
                 UNION ALL SELECT c.i + 1, c.start + s.days * 86400 FROM c JOIN s ON s.i = c.i % 9 WHERE c.i < 35)
INSERT INTO ZCONTENTS SELECT k.i + 1, 2, 1, 301 + k.i, c.start + (s.days - 1) * 86400, c.start, s.who, s.title
FROM k JOIN s ON s.i = k.i % 9 JOIN c ON c.i = k.i;

-- One reading a day, 2026-11-01 .. 2028-02-24 (n = 0..479, Z_PK = n + 1, ZID_ = 20001 + n).
WITH RECURSIVE days(n, d) AS (SELECT 0, 815184000 UNION ALL SELECT n + 1, d + 86400 FROM days WHERE n < 479),
 books(id, book) AS (VALUES (301, 'Mark'), (302, 'Matthew'), (303, 'Isaiah'), (304, 'Jeremiah'), (305, 'John'),
                            (306, 'Acts'), (307, '2 Corinthians'), (308, 'Proverbs'), (309, 'Luke')),
 wd(w, name) AS (VALUES (0, 'Sunday'), (1, 'Monday'), (2, 'Tuesday'), (3, 'Wednesday'), (4, 'Thursday'), (5, 'Friday'), (6, 'Saturday')),
 mo(m, name) AS (VALUES (1, 'January'), (2, 'February'), (3, 'March'), (4, 'April'), (5, 'May'), (6, 'June'), (7, 'July'),
                        (8, 'August'), (9, 'September'), (10, 'October'), (11, 'November'), (12, 'December')),
 ti(t, title) AS (VALUES (0, 'Bread for the journey'), (1, 'A lamp in the dark'), (2, 'The open door'), (3, 'Seeds and harvest'),
                         (4, 'Living water'), (5, 'The quiet voice'), (6, 'Mercy at the table'), (7, 'A new song'),
                         (8, 'Light on the path'), (9, 'The waiting field'), (10, 'Hands that heal'), (11, 'Rooted in love')),
 r AS (SELECT n, d, date(d + 978307200, 'unixepoch') AS iso, c.ZCONTRIBUTOR_ AS who,
              b.book || ' ' || ((d - c.ZSTARTDATE_) / 86400 + 1) || '.1-12' AS ref
       FROM days JOIN ZCONTENTS c ON d BETWEEN c.ZSTARTDATE_ AND c.ZENDDATE_ JOIN books b ON b.id = 301 + (c.ZID_ - 301) % 9),
 h AS (SELECT r.*, wd.name AS dayname, wd.w AS w, ti.title AS title,
         CASE WHEN iso < '2026-11-29' THEN 'Ordinary Time' WHEN iso < '2026-12-25' THEN 'Advent'
              WHEN iso < '2027-01-06' THEN 'Christmas' WHEN iso < '2027-02-10' THEN 'Epiphany' ELSE 'Lent' END AS season,
         wd.name || ' ' || (0 + strftime('%d', iso)) || ' ' || mo.name || ' ' || strftime('%Y', iso) AS longdate
       FROM r JOIN wd ON wd.w = 0 + strftime('%w', iso) JOIN mo ON mo.m = 0 + strftime('%m', iso) JOIN ti ON ti.t = n % 12)
INSERT INTO ZONTHISDATA SELECT n + 1, 5, 1, 20001 + n, CASE WHEN iso = '2026-12-15' THEN 620 ELSE 0 END, d, 'Reflections', who, dayname, ref,
  '<div class=''heading''>' || season || '</div>' || char(10) ||
  '<div class=''date''>' || longdate || '</div>' || char(10) ||
  CASE WHEN w = 0 THEN '<div class=''date2''>A day of rest and thanksgiving</div>' || char(10) ELSE '' END ||
  '<div class="psalm-ref">Psalm ' || (n % 150 + 1) || '</div>' || char(10) ||
  '<div class="psalm-ref">' || ref || '</div>' || char(10) ||
  '<div class="ref">' || ref || '</div>' || char(10) ||
  '<div class=''ReflectionText''><p class="text0">' ||
  CASE n % 3
    WHEN 0 THEN 'This passage from ' || ref || ' invites us to slow down and notice how God is at work in ordinary places. The people in the story are not heroes; they are travellers, workers and neighbours, and yet each of them is met with patience and unexpected kindness.'
    WHEN 1 THEN 'It is easy to read ' || ref || ' quickly and move on, but the detail rewards a second look. Notice who speaks first, who stays silent and who is left waiting at the edge of the crowd, and ask where you might be standing in this scene today.'
    ELSE 'Our days are full of small choices that seldom feel important. In ' || ref || ' we see how faithfulness is built from such choices, made again and again, until a habit of trust quietly shapes a whole life and spills over into the lives of others.' END ||
  '</p>' || char(10) || '<p class="text0">' ||
  CASE n % 2
    WHEN 0 THEN 'As you pray today, hold before God one person you will meet and one task you would rather avoid. Ask for the grace to see both as places where love can grow.'
    ELSE 'Take a moment of silence before you begin the day. What is one thing you can offer back to God, however small, as a sign of thanks?' END ||
  CASE WHEN n % 14 = 2 THEN ' Read the passage again: <a href="biblereading:' || ref ||
         CASE WHEN n % 28 = 16 THEN ':version=KJV' ELSE '' END || '">' || ref || '</a>.' ELSE '' END ||
  '</p></div>' || char(10) ||
  '<div class="ContributorLink"><a href="file:///AIMER-Internal-Contributor?' || replace(who, ' ', '%20') || '">Reflection by ' || who || '</a></div>' || char(10) ||
  '<div class=''Collect''><div class=''CollectTitle''>Collect</div><div class=''CollectText''>Faithful God, you walk with us through every season: give us open eyes and ready hands, that we may serve you gladly today and always. Amen.</div></div>',
  title
FROM h ORDER BY n;

-- One undated item and two dated "Title [dd-MM-yyyy]" items, both in the past.
INSERT INTO ZADDITIONALMATERIAL VALUES
 (1, 1, 1, 201, 0, '<h1>Using this app</h1><p>Each day has a psalm, a passage to read and a short reflection, followed by a collect. Swipe left or right to move between days.</p>', 'Using this app'),
 (2, 1, 1, 202, 0, '<h1>A letter from the editor</h1><p>Welcome to a new season of readings. We hope these pages help you keep a steady rhythm of prayer.</p>', 'A letter from the editor [01-09-2026]'),
 (3, 1, 1, 203, 0, '<h1>Preparing for Advent</h1><p>The weeks before Christmas can be crowded. Try setting aside ten minutes at the same time each day.</p>', 'Preparing for Advent [01-12-2026]');

-- An undated item with this title opens the publisher's apps page instead of its HTML.
INSERT INTO ZADDITIONALMATERIAL VALUES (4, 1, 1, 204, 0, '', 'Other BRF apps');

-- Four chapters (introduction, reading, reflection, collect) of the 2026-12-15 reading (ZID_ 20045).
INSERT INTO ZAUDIOCHAPTER VALUES
 (1, 6, 1, 20045, 45.0, 0.0, 'Introduction'),
 (2, 6, 1, 20045, 120.0, 45.0, 'Reading'),
 (3, 6, 1, 20045, 300.0, 165.0, 'Reflection'),
 (4, 6, 1, 20045, 40.0, 465.0, 'Collect');

-- Daily Prayer / Time to Pray: 2026-11-01 .. 2028-02-23 like the readings, six services a day;
-- ZIDNO = 1000 + 10 * day + service.
WITH RECURSIVE days(n, d) AS (SELECT 0, 815184000 UNION ALL SELECT n + 1, d + 86400 FROM days WHERE n < 479)
INSERT INTO ZDAILYDATASET SELECT n + 1, 7, 1, 1002 + 10 * n, 1003 + 10 * n, 1000 + 10 * n, 1001 + 10 * n,
  1004 + 10 * n, 1005 + 10 * n, 501 + n, d, date(d + 978307200, 'unixepoch') FROM days;

WITH RECURSIVE days(n, d) AS (SELECT 0, 815184000 UNION ALL SELECT n + 1, d + 86400 FROM days WHERE n < 479),
 sv(s, name) AS (VALUES (0, 'Morning Prayer (contemporary)'), (1, 'Morning Prayer (traditional)'),
                        (2, 'Evening Prayer (contemporary)'), (3, 'Evening Prayer (traditional)'),
                        (4, 'Night Prayer (contemporary)'), (5, 'Night Prayer (traditional)'))
INSERT INTO ZHTMLDATA SELECT 6 * n + s + 1, 8, 1, 1000 + 10 * n + s,
  '<html><head><link href="cofeCommon.css" rel="stylesheet" type="text/css" />' ||
  '<link href="CW2style.css" rel="stylesheet" type="text/css" /></head>' || char(10) ||
  '<body><h1>' || name || '</h1><p class="date">' || date(d + 978307200, 'unixepoch') || '</p>' || char(10) ||
  '<!-- end inclusion of date and title -->' || char(10) ||
  '<!-- begin inclusion of introductory material --><h2>Preparation</h2><p>Let us be still and turn our hearts to God.</p>' || char(10) ||
  '<h2>The Word of God</h2><p>A short reading is offered here for this ' || lower(substr(name, 1, instr(name, ' ') - 1)) || '.</p>' || char(10) ||
  '<h2>Prayers</h2><p>We bring before God the needs of the world, the church and those we love.</p></body></html>'
FROM days, sv ORDER BY n, s;

COMMIT;
