package bs.app;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int list_divider=0x7f040004;
        public static final int main_background=0x7f040003;
        public static final int title_background=0x7f040000;
        public static final int title_shadow=0x7f040002;
        public static final int title_text=0x7f040001;
    }
    public static final class drawable {
        public static final int authors=0x7f020000;
        public static final int book=0x7f020001;
        public static final int genres=0x7f020002;
        public static final int hit=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int library=0x7f020005;
        public static final int news=0x7f020006;
        public static final int sequences=0x7f020007;
        public static final int splash=0x7f020008;
        public static final int titles=0x7f020009;
    }
    public static final class id {
        public static final int android_titleText=0x7f060001;
        public static final int author_name=0x7f060000;
        public static final int basket_list_name=0x7f060002;
        public static final int book_info_name=0x7f060003;
        public static final int book_name=0x7f060004;
        public static final int helpitem=0x7f060005;
        public static final int icon=0x7f060006;
        public static final int text=0x7f060007;
        public static final int news_list_name=0x7f060008;
        public static final int edit=0x7f060009;
        public static final int toggle=0x7f06000a;
        public static final int sequence_name=0x7f06000b;
    }
    public static final class layout {
        public static final int authors_list_item=0x7f030000;
        public static final int basket_list=0x7f030001;
        public static final int basket_list_item=0x7f030002;
        public static final int book_info_list_item=0x7f030003;
        public static final int books_list_item=0x7f030004;
        public static final int help=0x7f030005;
        public static final int help_list=0x7f030006;
        public static final int list_item=0x7f030007;
        public static final int logo=0x7f030008;
        public static final int main_menu_item=0x7f030009;
        public static final int news_list_item=0x7f03000a;
        public static final int search_list_view=0x7f03000b;
        public static final int sequences_list_item=0x7f03000c;
        public static final int tab_view=0x7f03000d;
    }
    public static final class string {
        public static final int Kb=0x7f05001e;
        public static final int agree=0x7f05002c;
        public static final int anno=0x7f050036;
        public static final int app_name=0x7f050000;
        public static final int author=0x7f05002e;
        public static final int authors=0x7f05002f;
        public static final int authors_title=0x7f050001;
        public static final int basketlist=0x7f05000a;
        public static final int be=0x7f05003b;
        public static final int best=0x7f050039;
        public static final int book_info_title=0x7f050005;
        public static final int books_title=0x7f050002;
        public static final int buyFor=0x7f050035;
        public static final int close=0x7f050012;
        public static final int cs=0x7f05003c;
        public static final int de=0x7f05003d;
        public static final int delete=0x7f050024;
        public static final int disagree=0x7f05002d;
        public static final int doneEBook=0x7f05001f;
        public static final int download=0x7f050023;
        public static final int empty=0x7f05001b;
        public static final int en=0x7f05003e;
        public static final int eo=0x7f05003f;
        public static final int errorDownloadUnsuccessful=0x7f050021;
        public static final int errorDownloading=0x7f050020;
        public static final int errorNetUnavailable=0x7f050022;
        public static final int errorOpeningEBook=0x7f050027;
        public static final int errorOpeningMarket=0x7f05002a;
        public static final int es=0x7f050040;
        public static final int eu=0x7f050041;
        public static final int found=0x7f05000e;
        public static final int fr=0x7f050042;
        public static final int genre=0x7f050030;
        public static final int genres=0x7f050031;
        public static final int genres_title=0x7f050003;
        public static final int help_app=0x7f050048;
        public static final int help_title=0x7f050006;
        public static final int is=0x7f050043;
        public static final int it=0x7f050044;
        public static final int ja=0x7f050045;
        public static final int la=0x7f050046;
        public static final int language=0x7f050034;
        public static final int launchEBook=0x7f050026;
        public static final int launchMarket=0x7f050029;
        public static final int library=0x7f050009;
        public static final int loadMarketEBook=0x7f050028;
        public static final int loaded=0x7f05001d;
        public static final int loading=0x7f050025;
        public static final int menuBasket=0x7f050014;
        public static final int menuBasketWasRestored=0x7f050019;
        public static final int menuClearBasket=0x7f050016;
        public static final int menuHelp=0x7f050015;
        public static final int menuRestoreBasket=0x7f050017;
        public static final int menuRestoreBasketInfo=0x7f050018;
        public static final int menuSearch=0x7f050013;
        public static final int netUnavailable=0x7f05000f;
        public static final int news=0x7f050038;
        public static final int newslist=0x7f050007;
        public static final int price=0x7f050032;
        public static final int registration=0x7f050037;
        public static final int repeat=0x7f05002b;
        public static final int ru=0x7f05003a;
        public static final int searchField=0x7f05000c;
        public static final int searchStart=0x7f05000d;
        public static final int searchTitle=0x7f05000b;
        public static final int sequence=0x7f050033;
        public static final int sequences_title=0x7f050004;
        public static final int simAbsent=0x7f050010;
        public static final int simNotInService=0x7f050011;
        public static final int smsSent=0x7f05001c;
        public static final int toplist=0x7f050008;
        public static final int uk=0x7f050047;
        public static final int waitForSMS=0x7f05001a;
    }
}
