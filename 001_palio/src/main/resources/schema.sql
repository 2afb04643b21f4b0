-- Database schema of the server (H2 in Oracle mode, MODE=Oracle in the JDBC URL).
-- Idempotent: every statement may run on each connect (INIT=RUNSCRIPT FROM 'classpath:schema.sql').
-- Sequences are named <table>_S, the news ones as evvoTixCopier names them.
-- VALUE (P_MIME_TYPES) is a keyword of H2: the SET below covers sessions that run this script;
-- a URL without INIT needs NON_KEYWORDS=VALUE.
-- Flags are CHAR(1) 'Y'/'N'. Foreign keys only on the link tables of pages and news: evvoTixCopier
-- deletes the links before the rows they name; a deleted privilege takes its page links along.

SET NON_KEYWORDS VALUE;

-- Code tables: tree types, mime types, media, objects (page code in TAG), pages, privileges

create table if not exists P_TREE_TYPES (
	ID NUMBER(19) primary key,
	PARENT_ID NUMBER(19),
	CODE VARCHAR2(100),
	NAME VARCHAR2(255),
	DESCRIPTION VARCHAR2(4000)
);

create table if not exists P_PRIVS (
	ID NUMBER(19) primary key,
	NAME VARCHAR2(255) not null,
	DESCRIPTION VARCHAR2(4000),
	P_TREE_TYPE_ID NUMBER(19),
	CODE VARCHAR2(255)
);

create table if not exists P_MIME_TYPES (
	ID NUMBER(19) primary key,
	NAME VARCHAR2(255),
	VALUE VARCHAR2(255)
);

create table if not exists P_MEDIA (
	ID NUMBER(19) primary key,
	P_TREE_TYPE_ID NUMBER(19),
	P_MIME_TYPE_ID NUMBER(19),
	LAST_UPDATED DATE,
	DOC_SIZE NUMBER(19),
	CODE VARCHAR2(255),
	NAME VARCHAR2(255),
	FILE_NAME VARCHAR2(255),
	CONTENT BLOB,
	DESCRIPTION VARCHAR2(4000)
);

create table if not exists P_OBJECTS (
	ID NUMBER(19) primary key,
	P_TREE_TYPE_ID NUMBER(19),
	COMPRESSION CHAR(1) default 'N',
	CREATED DATE,
	LAST_UPDATED DATE,
	CODE VARCHAR2(255),
	NAME VARCHAR2(255),
	TAG CLOB,
	DESCRIPTION VARCHAR2(4000)
);

create table if not exists P_PAGES (
	ID NUMBER(19) primary key,
	P_TREE_TYPE_ID NUMBER(19),
	P_OBJECT_ID_HEADER NUMBER(19),
	P_OBJECT_ID_BODY NUMBER(19),
	P_MIME_TYPE_ID NUMBER(19),
	IS_PROTECTED CHAR(1) default 'N',
	IS_NO_REFRESH CHAR(1) default 'N',
	IS_BINARY CHAR(1) default 'N',
	NO_CHECKSUM CHAR(1) default 'N',
	CREATED DATE,
	LAST_UPDATED DATE,
	CODE VARCHAR2(255),
	NAME VARCHAR2(255)
);

create table if not exists P_PAGES_PRIVS (
	P_PRIV_ID NUMBER(19) not null references P_PRIVS (ID) on delete cascade,
	P_PAGE_ID NUMBER(19) not null references P_PAGES (ID),
	primary key (P_PRIV_ID, P_PAGE_ID)
);

create sequence if not exists P_TREE_TYPES_S;
create sequence if not exists P_PRIVS_S;
create sequence if not exists P_MIME_TYPES_S;
create sequence if not exists P_MEDIA_S;
create sequence if not exists P_OBJECTS_S;
create sequence if not exists P_PAGES_S;

-- News tables (columns as evvoTixCopier names them)

create table if not exists N_CATEGORIES (
	ID NUMBER(19) primary key,
	NAME VARCHAR2(255)
);

create table if not exists N_REGIONS (
	ID NUMBER(19) primary key,
	NAME VARCHAR2(255),
	SHORTCUT VARCHAR2(30)
);

create table if not exists N_MATTERS (
	ID NUMBER(19) primary key,
	NAME VARCHAR2(255)
);

create table if not exists N_SECTIONS (
	ID NUMBER(19) primary key,
	NAME VARCHAR2(255),
	DESCRIPTION VARCHAR2(4000)
);

create table if not exists N_USERS_SECTIONS (
	USER_ID NUMBER(19) not null,
	SECTION_ID NUMBER(19) not null,
	primary key (USER_ID, SECTION_ID)
);

create table if not exists N_IMAGE_GROUPS (
	ID NUMBER(19) primary key,
	PARENT NUMBER(19),
	NAME VARCHAR2(255)
);

create table if not exists N_IMAGE_GROUPS_PRIVS (
	SECTION_ID NUMBER(19) not null,
	IMAGE_GROUP_ID NUMBER(19) not null,
	PRIVS VARCHAR2(30),
	primary key (SECTION_ID, IMAGE_GROUP_ID)
);

create table if not exists N_IMAGES (
	ID NUMBER(19) primary key,
	USER_ID NUMBER(19),
	GROUP_ID NUMBER(19),
	STATUS CHAR(1),
	WIDTH NUMBER(10),
	HEIGHT NUMBER(10),
	NAME VARCHAR2(255),
	SOURCE VARCHAR2(255),
	LAST_UPDATED DATE,
	DOC_SIZE NUMBER(19),
	MIME_TYPE VARCHAR2(255),
	CONTENT BLOB
);

create table if not exists N_MEDIA_TYPES (
	ID NUMBER(19) primary key,
	NAME VARCHAR2(255),
	DESCRIPTION VARCHAR2(4000)
);

create table if not exists N_MEDIA (
	ID NUMBER(19) primary key,
	USER_ID NUMBER(19),
	TYPE_ID NUMBER(19),
	GROUP_ID NUMBER(19),
	STATUS CHAR(1),
	NAME VARCHAR2(255),
	SOURCE VARCHAR2(255),
	LAST_UPDATED DATE,
	DOC_SIZE NUMBER(19),
	MIME_TYPE VARCHAR2(255),
	CONTENT BLOB
);

create table if not exists N_NEWS (
	ID NUMBER(19) primary key,
	PARENT_ID NUMBER(19),
	STATUS CHAR(1),
	ICON_ID NUMBER(19),
	USER_ID NUMBER(19),
	MATTER_ID NUMBER(19),
	SECTION_ID NUMBER(19),
	CRE_DATE DATE,
	PUB_DATE DATE,
	EXPIRE_DATE DATE,
	TITLE VARCHAR2(1000),
	TITLE_WAP VARCHAR2(1000),
	UPTITLE VARCHAR2(1000),
	LEAD VARCHAR2(4000),
	CONTENT CLOB,
	CONTENT_WAP VARCHAR2(4000),
	CONTENT_HTML CLOB,
	CONTENT_WML VARCHAR2(4000)
);

create table if not exists N_NEWS_CATEGORIES (
	NEWS_ID NUMBER(19) not null,
	CATEGORY_ID NUMBER(19) not null references N_CATEGORIES (ID),
	STATUS CHAR(1),
	primary key (NEWS_ID, CATEGORY_ID)
);

create table if not exists N_NEWS_REGIONS (
	NEWS_ID NUMBER(19) not null,
	REGION_ID NUMBER(19) not null references N_REGIONS (ID),
	STATUS CHAR(1),
	primary key (NEWS_ID, REGION_ID)
);

create table if not exists N_NEWS_IMAGES (
	NEWS_ID NUMBER(19) not null,
	IMAGE_ID NUMBER(19) not null,
	STATUS CHAR(1),
	ORDER_NUMBER NUMBER(10),
	DESCRIPTION VARCHAR2(4000),
	primary key (NEWS_ID, IMAGE_ID)
);

create table if not exists N_NEWS_MEDIA (
	NEWS_ID NUMBER(19) not null,
	MEDIA_ID NUMBER(19) not null,
	STATUS CHAR(1),
	ORDER_NUMBER NUMBER(10),
	DESCRIPTION VARCHAR2(4000),
	primary key (NEWS_ID, MEDIA_ID)
);

create sequence if not exists N_CAT_S;
create sequence if not exists N_REG_S;
create sequence if not exists N_MAT_S;
create sequence if not exists N_SEC_S;
create sequence if not exists N_IG_S;
create sequence if not exists N_IMA_S;
create sequence if not exists N_NEW_S;

-- Users, roles, regions and their links (H2 in Oracle mode); idempotent.
-- P_PRIVS, P_TREE_TYPES and P_PRIVS_S are in schema.sql. STATUS: 'N' normal, 'L' locked.
-- PASSWORD holds the instance's message digest (SHA-256) of the password.
-- No foreign keys: PalioConnector.deleteRole/deletePriv/deleteRegion and PUser.deleteUser delete
-- the link rows themselves.

create table if not exists P_USERS (
	ID NUMBER(19) primary key,
	LOGIN VARCHAR2(255) not null unique,
	PASSWORD VARBINARY(64),
	STATUS CHAR(1) default 'N' not null,
	EXPIRE_DATE TIMESTAMP,
	EXPIRE_SESSIONS NUMBER(19),
	MAX_SESSIONS NUMBER(19),
	SESSION_TIMEOUT NUMBER(19),
	MAX_SESSION_DURATION NUMBER(19),
	LOCALE VARCHAR2(20),
	LAST_LOGIN TIMESTAMP,
	LAST_WRONG_LOGIN TIMESTAMP
);

create table if not exists P_ROLES (
	ID NUMBER(19) primary key,
	PARENT_ID NUMBER(19),
	NAME VARCHAR2(255) not null unique,
	DISPLAY_NAME VARCHAR2(255),
	DESCRIPTION VARCHAR2(4000)
);

create table if not exists P_PRIVS_ROLES (
	P_PRIV_ID NUMBER(19) not null,
	P_ROLE_ID NUMBER(19) not null,
	primary key (P_PRIV_ID, P_ROLE_ID)
);

create table if not exists P_REGIONS (
	ID NUMBER(19) primary key,
	PARENT_ID NUMBER(19),
	NAME VARCHAR2(255) not null unique,
	DISPLAY_NAME VARCHAR2(255)
);

create table if not exists P_USERS_ROLES_REGIONS (
	P_USER_ID NUMBER(19) not null,
	P_ROLE_ID NUMBER(19) not null,
	P_REGION_ID NUMBER(19),
	EXPIRE_DATE TIMESTAMP
);

create index if not exists P_USERS_ROLES_REGIONS_U on P_USERS_ROLES_REGIONS (P_USER_ID);

create sequence if not exists P_USERS_S;
create sequence if not exists P_ROLES_S;
create sequence if not exists P_REGIONS_S;

-- when the user's password was last set (userSecurity module: password age)
alter table P_USERS add column if not exists PASSWORD_CHANGED TIMESTAMP;

-- Process templates of the hetman module (XML definitions by process name) and the current state
-- of each process instance, one row per line: SUBPROCESS_NAME '-' is the process's main line.
create table if not exists H_PROCESS_TEMPLATES (
	NAME VARCHAR2(255) primary key,
	DEFINITION CLOB not null
);

create table if not exists H_PROCESS_INSTANCES (
	PROCESS_NAME VARCHAR2(255) not null,
	INSTANCE_ID VARCHAR2(255) not null,
	SUBPROCESS_NAME VARCHAR2(255) not null,
	STATE_ID VARCHAR2(255) not null,
	primary key (PROCESS_NAME, INSTANCE_ID, SUBPROCESS_NAME)
);

-- Global parameters (global module): a value, the default used when it is empty, a description
create table if not exists P_GLOBAL_PARAMS (
	NAME VARCHAR2(255) primary key,
	VALUE VARCHAR2(4000),
	DEFAULT_VALUE VARCHAR2(4000),
	DESCRIPTION VARCHAR2(4000)
);

-- History of changed values (history module; another history table needs the same columns and
-- its own <table>_S sequence). TOKEN among the records of one new value: -2 the only one,
-- -1 the first, 2 the last, 0 between.
create table if not exists P_HISTORY (
	ID NUMBER(19) primary key,
	CREATION_TIMESTAMP TIMESTAMP,
	CREATION_USER_ID NUMBER(19),
	RESOURCE_NAME VARCHAR2(255),
	FIELD_NAME VARCHAR2(255),
	ROW_ID NUMBER(19),
	OLD_VALUE VARCHAR2(4000),
	NEW_VALUE VARCHAR2(4000),
	TOKEN NUMBER(2),
	EXTRA_ID NUMBER(19)
);

create index if not exists P_HISTORY_ROW on P_HISTORY (RESOURCE_NAME, FIELD_NAME, ROW_ID);

create sequence if not exists P_HISTORY_S;
