-- An update database as the feed server serves it: the app's table layout (src/main/sql/Reflections.sql)
-- with a new series, its contributor, two readings after the bundled ones (ZID_ 20481, 20482 on
-- 2028-02-24 and 25) and a page of additional material. Invented text.
CREATE TABLE ZCONTRIBUTORS (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZBIOG_ VARCHAR, ZCONTRIBUTOR_ VARCHAR, ZINITIAL_ VARCHAR, ZSORTORDER_ VARCHAR);
CREATE TABLE ZCONTENTS (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZENDDATE_ INTEGER, ZSTARTDATE_ INTEGER, ZCONTRIBUTOR_ VARCHAR, ZTITLE_ VARCHAR);
CREATE TABLE ZONTHISDATA (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZDURATION_ INTEGER, ZDATE_ INTEGER, ZCSSFAMILY_ VARCHAR, ZCONTRIBUTOR_ VARCHAR,
  ZOTHERDATEINFO_ VARCHAR, ZREF_ VARCHAR, ZTHEDATA_ VARCHAR NOT NULL, ZTITLE_ VARCHAR);
CREATE TABLE ZADDITIONALMATERIAL (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZID_ INTEGER,
  ZREAD_ INTEGER, ZHTMLSTRING_ VARCHAR, ZTITLE_ VARCHAR);
INSERT INTO ZCONTRIBUTORS VALUES (1, 3, 1, 105, 'Miriam Ashdown runs a small farm and writes about the seasons of faith.',
  'Miriam Ashdown', 'A', 'Ashdown');
INSERT INTO ZCONTENTS VALUES (1, 2, 1, 337, 856742400, 856656000, 'Miriam Ashdown', 'Gleaning in the fields');
INSERT INTO ZONTHISDATA VALUES
 (1, 5, 1, 20481, 0, 856656000, 'Reflections', 'Miriam Ashdown', 'Thursday', 'Ruth 1.1-12',
  '<div class="ref">Ruth 1.1-12</div><div class=''ReflectionText''><p class="text0">Naomi sets out for home with nothing but the company of those who love her.</p></div>', 'Going home'),
 (2, 5, 1, 20482, 0, 856742400, 'Reflections', 'Miriam Ashdown', 'Friday', 'Ruth 1.13-22',
  '<div class="ref">Ruth 1.13-22</div><div class=''ReflectionText''><p class="text0">Where you go, I will go: a promise made on an open road.</p></div>', 'Where you go');
INSERT INTO ZADDITIONALMATERIAL VALUES (1, 1, 1, 204, 0, '<h1>New readings</h1><p>A new series begins in February.</p>',
  'New readings');
