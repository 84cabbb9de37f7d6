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
-- 4 large deposit, 5 financial product; frate is the yield in percent; isoffset '1' marks offset funds;
-- country and province are those of the bank where the fund is held (country 1000001 is China).
CREATE TABLE tda_cashfunds (id BIGINT PRIMARY KEY, company BIGINT COMMENT 'bos_org', account VARCHAR(100),
  bizdate DATE, bankcate BIGINT COMMENT 'bd_bankcate', finorgtype VARCHAR(10), isdomestic VARCHAR(1),
  isdomestic_fund VARCHAR(1), currency BIGINT COMMENT 'bd_currency', fundtype INTEGER, frate DECIMAL(23,10),
  valibalance DECIMAL(23,10), restrictedamt DECIMAL(23,10), isoffset VARCHAR(1), country BIGINT COMMENT 'bd_country',
  province BIGINT COMMENT 'bd_admindivision');

-- settlement and credit
-- settlement records of the orgs, one per pay bill, receipt bill or bank transaction detail (entityname
-- cas_paybill, cas_recbill or bei_transdetail): creditamount flows in, debitamount flows out, both in the
-- row's currency; region is 'domestic' or 'overseas' (the counterparty's side).
CREATE TABLE tda_settledetail (id BIGINT PRIMARY KEY, entityname VARCHAR(50), billno VARCHAR(100),
  org BIGINT COMMENT 'bos_org', oppname VARCHAR(200), region VARCHAR(20), currency BIGINT COMMENT 'bd_currency',
  creditamount DECIMAL(23,10), debitamount DECIMAL(23,10), bizdate DATE, usage VARCHAR(500));
-- big-amount settings (one row): bigamountgetterway '0' pay and receipt bills, '1' bank transaction details;
-- a record is big when its amount in currency reaches amount
CREATE TABLE tda_bigamountset (id BIGINT PRIMARY KEY, bigamountgetterway VARCHAR(1), amount DECIMAL(23,10),
  currency BIGINT COMMENT 'bd_currency');
-- host base data: financial institutions and credit categories
CREATE TABLE bd_finorginfo (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(200),
  bankcate BIGINT COMMENT 'bd_bankcate');
CREATE TABLE cfm_credittype (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(200));
-- credit limits granted to the orgs: banktype 'finorg' or 'org', isdomestic '1' domestic, creditprop 'circle'
-- or 'fix', amounts in currency, guartype the guarantee ways as ',code,code,', closedate set once closed
CREATE TABLE cfm_creditlimit (id BIGINT PRIMARY KEY, creditno VARCHAR(100), contractno VARCHAR(100),
  org BIGINT COMMENT 'bos_org', banktype VARCHAR(10), finorg BIGINT COMMENT 'bd_finorginfo', isdomestic VARCHAR(1),
  creditprop VARCHAR(10), credittype BIGINT COMMENT 'cfm_credittype', currency BIGINT COMMENT 'bd_currency',
  totalamt DECIMAL(23,10), useamt DECIMAL(23,10), startdate DATE, enddate DATE, guartype VARCHAR(200), closedate DATE);

-- investment
-- investments of organisations (deposits, wealth products, ...): amount is the principal in the row's currency,
-- held from startdate until enddate (the day it ends, null while open); expectrate is the expected yearly yield
-- in percent; investtype fixed, notice, structured, largecd, wealth or another code; finorgtype as in
-- tda_cashfunds ('0' bank, '1' clearing house, '3' finance company); isoffset '1' marks an offset investment.
CREATE TABLE tda_investbill (id BIGINT PRIMARY KEY, org BIGINT COMMENT 'bos_org', billno VARCHAR(100),
  investtype VARCHAR(20), bankcate BIGINT COMMENT 'bd_bankcate', finorgtype VARCHAR(10),
  currency BIGINT COMMENT 'bd_currency', amount DECIMAL(23,10), expectrate DECIMAL(23,10), startdate DATE,
  enddate DATE, isoffset VARCHAR(1));
-- Liquidity, synthesis, receivables and payables
-- statement figures of an org for the accounting period (month) that bizdate closes, in the row's currency
CREATE TABLE tda_finstatement (id BIGINT PRIMARY KEY, org BIGINT COMMENT 'bos_org', bizdate DATE,
  currency BIGINT COMMENT 'bd_currency', totalassets DECIMAL(23,10), totaldebt DECIMAL(23,10),
  currentassets DECIMAL(23,10), inventory DECIMAL(23,10), currentdebt DECIMAL(23,10), ebit DECIMAL(23,10),
  interestexp DECIMAL(23,10));
-- interest-bearing debts: amount outstanding from startdate until expiredate, rate in percent
CREATE TABLE tda_intdebt (id BIGINT PRIMARY KEY, org BIGINT COMMENT 'bos_org', currency BIGINT COMMENT 'bd_currency',
  isdomestic VARCHAR(1), startdate DATE, expiredate DATE, amount DECIMAL(23,10), rate DECIMAL(23,10));
-- stored synthesis sums per org view, org, currency and month (bizdate: the month's first day), one row per project
CREATE TABLE tda_synthesissumdata (id BIGINT PRIMARY KEY, orgview BIGINT COMMENT 'bos_org_viewschema',
  org BIGINT COMMENT 'bos_org', currency BIGINT COMMENT 'bd_currency', bizdate DATE, project VARCHAR(20), sort INTEGER,
  currmonthtotal DECIMAL(23,10), lastmonthtotal DECIMAL(23,10), currmonthdomestic DECIMAL(23,10),
  lastmonthdomestic DECIMAL(23,10), currmonthforeign DECIMAL(23,10), lastmonthforeign DECIMAL(23,10),
  budget DECIMAL(23,10), relbudget DECIMAL(23,10), changeamt DECIMAL(23,10), changerate DECIMAL(23,10));
-- a year's budget of a synthesis project for an org: amounts in currency, ratios as fractions without currency
CREATE TABLE tda_synthesisbudget (id BIGINT PRIMARY KEY, org BIGINT COMMENT 'bos_org', budgetyear INTEGER,
  project VARCHAR(20), currency BIGINT COMMENT 'bd_currency', amount DECIMAL(23,10));
-- parameters of the app by number (querycache: 'true' lets reports use the DataSet cache)
CREATE TABLE tda_sysparam (id BIGINT PRIMARY KEY, number VARCHAR(50), paramvalue VARCHAR(200));
-- host base data: customers and suppliers
CREATE TABLE bd_customer (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(200));
CREATE TABLE bd_supplier (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(200));
-- receivable and payable sums of an org per bill type (ar_finarbill, cas_recbill, ap_finapbill, cas_paybill),
-- month (paymentday yyyy-MM) and aging bucket; entries per currency and counterparty (custsupptype inside/outside)
CREATE TABLE tda_arap_sumbill (id BIGINT PRIMARY KEY, billstatus VARCHAR(1), org BIGINT COMMENT 'bos_org',
  billtype VARCHAR(50), paymentday VARCHAR(7), agingseq INTEGER, agingname VARCHAR(100));
CREATE TABLE tda_arap_sumbill_entry (id BIGINT PRIMARY KEY, pid BIGINT, seq INTEGER, currency BIGINT COMMENT 'bd_currency',
  amount DECIMAL(23,10), count INTEGER, custsupptype VARCHAR(20), customer BIGINT COMMENT 'bd_customer',
  customername VARCHAR(200), supplier BIGINT COMMENT 'bd_supplier', suppliername VARCHAR(200));
-- the entry table under its physical name, as raw SQL reads it
CREATE VIEW t_tda_arap_sumbill_entry AS SELECT id fentryid, pid fid, currency fcurrencyid FROM tda_arap_sumbill_entry;
-- saved counterparty rankings of an org per report type, month and counterparty type
CREATE TABLE tda_arap_rptbill (id BIGINT PRIMARY KEY, billstatus VARCHAR(1), orgview BIGINT COMMENT 'bos_org_viewschema',
  org BIGINT COMMENT 'bos_org', paymentday VARCHAR(7), rpttype VARCHAR(50), custsupptype VARCHAR(20));
CREATE TABLE tda_arap_rptbill_entry (id BIGINT PRIMARY KEY, pid BIGINT, seq INTEGER, custsuppid BIGINT,
  custsuppname VARCHAR(200), amount DECIMAL(23,10), sortnum INTEGER, suborg BIGINT COMMENT 'bos_org');


-- Bank accounts and notes
-- host form metadata: the items of a form's combo fields, value and display name, in seq order
CREATE TABLE bos_comboitem (id BIGINT PRIMARY KEY, formid VARCHAR(100), property VARCHAR(100), itemvalue VARCHAR(50),
  name VARCHAR(200), seq INTEGER);
-- bank accounts: finorgtype is the institution's type (0 bank, 1 settlement centre, 3 finance company,
-- 4 third-party payment, others), acctstyle the account type (combo items of tda_bankacct.acctstyle);
-- closedate is null while the account is open
CREATE TABLE tda_bankacct (id BIGINT PRIMARY KEY, company BIGINT COMMENT 'bos_org', finorgtype VARCHAR(10),
  acctstyle VARCHAR(20), opendate DATE, closedate DATE);
-- change applications of bank accounts
CREATE TABLE tda_bankacctchange (id BIGINT PRIMARY KEY, account BIGINT COMMENT 'tda_bankacct', applydate DATE);
-- notes received (rptype receivebill, registereddate) or issued (payablebill, issuedate) by the orgs; billtype
-- 5 commercial, 6 bank, 20 finance company acceptance; acceptbankcate the acceptor bank's category; settledate
-- the day the note left the org (endorsed, discounted, paid), null while held; a discounted receivable note has
-- discountdate, discountrate (percent a year) and discountinterest (in the note's currency)
CREATE TABLE tda_draftbill (id BIGINT PRIMARY KEY, company BIGINT COMMENT 'bos_org', rptype VARCHAR(20),
  billtype VARCHAR(10), currency BIGINT COMMENT 'bd_currency', amount DECIMAL(23,10), delivername VARCHAR(200),
  receivername VARCHAR(200), acceptbankcate BIGINT COMMENT 'bd_bankcate', issuedate DATE, registereddate DATE,
  expiredate DATE, settledate DATE, discountdate DATE, discountrate DECIMAL(23,10), discountinterest DECIMAL(23,10));

-- Guarantee
-- guarantee contracts: org is the guarantor bearing the duty; guaranteedorg the guaranteed org when it is an org of
-- the group (null for a party outside it, named in guaranteedname). amount is the contract amount in currency,
-- debtamount the guaranteed debt and stockratio the guarantor's share in the guaranteed party (percent): an amount
-- above that share of the debt exceeds the share ratio. guaranteeway ensure, ensuamt (deposit), mortgage or pledge;
-- isfinance '1' for a financing guarantee; in force from begindate until closedate, ending on enddate (null: open).
CREATE TABLE tda_gmcontract (id BIGINT PRIMARY KEY, billno VARCHAR(100), org BIGINT COMMENT 'bos_org',
  guaranteedorg BIGINT COMMENT 'bos_org', guaranteedname VARCHAR(200), currency BIGINT COMMENT 'bd_currency',
  amount DECIMAL(23,10), debtamount DECIMAL(23,10), stockratio DECIMAL(23,10), guaranteeway VARCHAR(20),
  isfinance VARCHAR(1), begindate DATE, enddate DATE, closedate DATE);
-- releases of a contract's duty: the duty on a date is the amount less the releases up to that date
CREATE TABLE tda_gmcontract_entry (id BIGINT PRIMARY KEY, pid BIGINT, seq INTEGER, releasedate DATE,
  releaseamount DECIMAL(23,10));
-- finance
-- interest-bearing financing of an org (the debtor), one row per loan, bond or equity instrument: amount is the
-- principal in currency, owed from startintdate until repaydate (null while not repaid). financetype 0 bank loan,
-- 1 bond, 2 company loan (from a finance company of the group), 3 other; sourcetype the business it comes from
-- (loan, bond, other); isequity marks equity instruments (perpetual bonds and the like); loanrate is in percent,
-- interesttype 'fixed' or 'float', term like '1y6m', '6m' or '30d'; region 1 domestic, 99 overseas; creditortype
-- 'org', 'bank' or 'other': creditor is the lending org when it belongs to the group, bankcate the lender's bank category.
CREATE TABLE tda_findebt (id BIGINT PRIMARY KEY, org BIGINT COMMENT 'bos_org', financetype INTEGER,
  sourcetype VARCHAR(20), isequity BOOLEAN, currency BIGINT COMMENT 'bd_currency', amount DECIMAL(23,10),
  startintdate DATE, repaydate DATE, term VARCHAR(20), loanrate DECIMAL(23,10), interesttype VARCHAR(10),
  region INTEGER, creditortype VARCHAR(10), creditor BIGINT COMMENT 'bos_org', bankcate BIGINT COMMENT 'bd_bankcate');
-- parameters of the decision analysis app by number; a flag is on when its paramvalue is '1' or 'true'
CREATE TABLE tda_parameter (id BIGINT PRIMARY KEY, number VARCHAR(100), paramvalue VARCHAR(200));
-- Cash
-- host base data: administrative divisions (provinces, cities). The host's tables T_BD_AdminDivision and
-- T_BD_AdminDivision_L (names per locale) are views of it; the stand-in holds the zh_CN name alone.
CREATE TABLE bd_admindivision (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(200));
CREATE VIEW t_bd_admindivision AS SELECT id fid, number fnumber FROM bd_admindivision;
CREATE VIEW t_bd_admindivision_l AS SELECT id fid, CAST('zh_CN' AS VARCHAR(20)) flocaleid, name fname FROM bd_admindivision;
-- cash concentration: one row per account and date, taken like tda_cashfunds (each account's latest row on
-- or before a date). collectamount is the amount collected into the group's accounts, collectableamount the
-- amount that could be collected, both in the row's currency; country and city are those of the account's bank.
CREATE TABLE tda_cashconcentration (id BIGINT PRIMARY KEY, company BIGINT COMMENT 'bos_org', account VARCHAR(100),
  bizdate DATE, country BIGINT COMMENT 'bd_country', city BIGINT COMMENT 'bd_admindivision',
  currency BIGINT COMMENT 'bd_currency', collectamount DECIMAL(23,10), collectableamount DECIMAL(23,10),
  isoffset VARCHAR(1));
