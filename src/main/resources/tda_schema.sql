-- Schema of the host stand-in's store (H2, in memory, identifiers in lower case).
-- The store runs this file when it starts; the runner and the tests only insert rows.
--
-- Mapping of entities and select strings:
-- 1. One table per entity, named by the entity key; a field is a column of the same name.
--    Every table has id BIGINT PRIMARY KEY; saving an object with no id takes the next value of tda_id_seq.
-- 2. A reference to base data is a BIGINT column holding the referenced row's id; the column's
--    COMMENT names the referenced entity (org BIGINT COMMENT 'bos_org'). Only reference columns carry a COMMENT.
--    In select strings and filters, "org" and "org.id" give the id, "org.name" the referenced row's
--    column (a left join, chained for longer paths such as org.parent.name).
--    A loaded object holds the referenced row as an object under the field's name.
-- 3. An entry (child rows) named "entry" of entity e is the table e_entry, with id, pid (the
--    parent's id), seq and its own fields. "entry.amount" gives one result row per entry row.
--    A table e_x is an entry of e only if it has a pid column (bos_org_structure is no entry of bos_org).
--    The entry is a left join: a parent without entry rows gives one row with empty entry fields.
--    An entry's entry "sub" is the table e_entry_sub. Entry rows come in seq order.
-- 4. A select item is "path", "path alias" or "path as alias"; without an alias the field is named by the path.
--    An item may be an expression over paths (case when billtype = 'x' then 'y' end as billname).
--    Field names are lower case. An order string is "path" or "path desc", comma separated.
-- 5. A filter's property is a path as above; filters are ANDed; a value is a bound parameter (a loaded
--    object stands for its id); "in" takes a collection or an array (an empty one matches nothing);
--    "= null" tests for null. a.and(b).or(c) means ((a and b) or c).
-- 6. Loading objects with a select list "f1,f2,entry.f3" fills those fields and id; loading by id fills
--    every field and every entry e_x (x without '_'). A reference field or an entry that is not filled
--    yet is read from the store when the code first reads it. Saving updates the fields an object holds
--    (or inserts its row) and replaces the stored rows of each entry collection it holds.

CREATE SEQUENCE tda_id_seq START WITH 100000;

-- host base data: organisations, org views and their tree
CREATE TABLE bos_org (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(200), simplename VARCHAR(200),
  basecurrency BIGINT COMMENT 'bd_currency');
CREATE TABLE bos_org_viewschema (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(200));
-- one row per org in a view; parent is null for the view's root
CREATE TABLE bos_org_structure (id BIGINT PRIMARY KEY, view BIGINT COMMENT 'bos_org_viewschema',
  org BIGINT COMMENT 'bos_org', parent BIGINT COMMENT 'bos_org');

-- host base data: currencies, exchange rates, countries
CREATE TABLE bd_currency (id BIGINT PRIMARY KEY, number VARCHAR(20), name VARCHAR(100), sign VARCHAR(10));
-- one unit of sourcecurrency is worth rate units of targetcurrency from effectdate on
CREATE TABLE bd_exrate (id BIGINT PRIMARY KEY, sourcecurrency BIGINT COMMENT 'bd_currency',
  targetcurrency BIGINT COMMENT 'bd_currency', rate DECIMAL(23,10), effectdate DATE);
CREATE TABLE bd_country (id BIGINT PRIMARY KEY, number VARCHAR(20), name VARCHAR(100), threecountrycode VARCHAR(3));

-- host form metadata: display names of forms and reports
CREATE TABLE bos_formmeta (id BIGINT PRIMARY KEY, number VARCHAR(100), name VARCHAR(200));

-- host base data: bank categories (the financial institutions' groups)
CREATE TABLE bd_bankcate (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(200));

-- report run logs, one row per request (SnapDataHelper.saveLog)
CREATE TABLE tda_decisanlslog (id BIGINT PRIMARY KEY, formid VARCHAR(100), dataservice BIGINT COMMENT 'tda_dataservice',
  snapitem VARCHAR(100), orgview BIGINT COMMENT 'bos_org_viewschema', org BIGINT COMMENT 'bos_org', costtime BIGINT,
  exception CLOB, description VARCHAR(1000));
-- snapshot versions: number is the snapItem the reports are asked for
CREATE TABLE tda_decisanlsversion (id BIGINT PRIMARY KEY, number VARCHAR(100), orgview BIGINT COMMENT 'bos_org_viewschema',
  querydate DATE);
-- snapshot rows of one report (formid) or data service, org and version: fields is "name DataType,..." in
-- column order (DataType: StringType, IntegerType, LongType, BigDecimalType, DateType, BooleanType) and
-- rowsdata a JSON array of rows, each an array of values in that order (dates as 'yyyy-MM-dd')
CREATE TABLE tda_snapdata (id BIGINT PRIMARY KEY, formid VARCHAR(100), dataservice BIGINT COMMENT 'tda_dataservice',
  org BIGINT COMMENT 'bos_org', snapitem VARCHAR(100), fields VARCHAR(2000), rowsdata CLOB);
-- data services a dashboard or a view can name: plugin is the class that serves the data
CREATE TABLE tda_dataservice (id BIGINT PRIMARY KEY, number VARCHAR(100), name VARCHAR(200), plugin VARCHAR(300));

-- cash funds: one row per account and balance date; a query date takes each account's latest row on or
-- before it. Amounts are in the row's currency; fundtype 0 account, 1 notice, 2 fixed, 3 structured,
-- 4 large deposit, 5 financial product; frate is the yield in percent; isoffset '1' marks offset funds.
CREATE TABLE tda_cashfunds (id BIGINT PRIMARY KEY, company BIGINT COMMENT 'bos_org', account VARCHAR(100),
  bizdate DATE, bankcate BIGINT COMMENT 'bd_bankcate', finorgtype VARCHAR(10), isdomestic VARCHAR(1),
  isdomestic_fund VARCHAR(1), currency BIGINT COMMENT 'bd_currency', fundtype INTEGER, frate DECIMAL(23,10),
  valibalance DECIMAL(23,10), restrictedamt DECIMAL(23,10), isoffset VARCHAR(1));

-- Cash
-- host base data: administrative divisions (provinces, cities). The host's tables T_BD_AdminDivision and
-- T_BD_AdminDivision_L (names per locale) are views of it; the stand-in holds the zh_CN name alone.
CREATE TABLE bd_admindivision (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(200));
CREATE VIEW t_bd_admindivision AS SELECT id fid, number fnumber FROM bd_admindivision;
CREATE VIEW t_bd_admindivision_l AS SELECT id fid, CAST('zh_CN' AS VARCHAR(20)) flocaleid, name fname FROM bd_admindivision;
-- the country and province of the bank where a fund is held (country 1000001 is China)
ALTER TABLE tda_cashfunds ADD COLUMN country BIGINT COMMENT 'bd_country';
ALTER TABLE tda_cashfunds ADD COLUMN province BIGINT COMMENT 'bd_admindivision';
-- cash concentration: one row per account and date, taken like tda_cashfunds (each account's latest row on
-- or before a date). collectamount is the amount collected into the group's accounts, collectableamount the
-- amount that could be collected, both in the row's currency; country and city are those of the account's bank.
CREATE TABLE tda_cashconcentration (id BIGINT PRIMARY KEY, company BIGINT COMMENT 'bos_org', account VARCHAR(100),
  bizdate DATE, country BIGINT COMMENT 'bd_country', city BIGINT COMMENT 'bd_admindivision',
  currency BIGINT COMMENT 'bd_currency', collectamount DECIMAL(23,10), collectableamount DECIMAL(23,10),
  isoffset VARCHAR(1));
