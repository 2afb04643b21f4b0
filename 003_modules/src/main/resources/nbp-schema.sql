-- Tables of the exchange-rate module nbp (H2 in Oracle mode), on the instance's data connector.
-- VALUE is a keyword of H2: the SET below covers sessions that run this script; a URL without
-- INIT needs NON_KEYWORDS=VALUE.
SET NON_KEYWORDS VALUE;

-- One published table of average rates per day.
create table if not exists NBP_QUOTES (
	PUBLICATION_DATE DATE primary key,
	TABLE_NUMBER VARCHAR2(30)
);

-- Currencies by ISO code; the name is the one of the first table that had the code.
create table if not exists NBP_CURRENCIES (
	CODE VARCHAR2(3) primary key,
	NAME VARCHAR2(100)
);

-- A currency's average rate (VALUE) and factor in a table; PREVIOUS_VALUE is its rate in the latest
-- earlier table (0 when none).
create table if not exists NBP_EXCHANGE_RATES (
	PUBLICATION_DATE DATE not null,
	CURRENCY_CODE VARCHAR2(3) not null,
	FACTOR NUMBER(10),
	VALUE NUMBER(12,4),
	PREVIOUS_VALUE NUMBER(12,4),
	primary key (PUBLICATION_DATE, CURRENCY_CODE)
);
