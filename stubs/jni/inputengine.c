/*
 * inputengine.c - a stand-in for the vendor's native input engine and
 * handwriting recognizer (libjni_inputengine.so), which can't be had.
 * Written only from the Java callers: nativeengine/InputEngineNative.java,
 * nativeengine/HandWriteNative.java and the touch engines and views that
 * drive them. It is a small but real engine with built-in tables:
 *
 *   HANZI     pinyin syllable -> common characters (most used first)
 *   PHRASES   a few dozen words with their syllables (also used for
 *             association candidates after a commit)
 *   STROKES   stroke sequences of the table's characters:
 *             1 横 2 竖 3 撇 4 点 5 折 (6 on the keypad = any stroke)
 *   ENGLISH   a short word list; KEYPAD gives the phone keys 2=abc .. 9=wxyz
 *   user list words from addUDBWord / addHWUDBWord, kept in
 *             <app files dir>/yulong_udb.dat (UTF-8, one "U|H<TAB>word" a line).
 *             A user word of 2..8 table characters is offered for the pinyin
 *             made of each character's first reading in HANZI; a word of
 *             letters is offered as an English word; a CJK word also gives
 *             associations (the rest of it after its first character).
 *
 * Input types (setInputType): 1 9-key pinyin (also the association page of
 * handwriting), 2 stroke keys, 3 9-key English, 6 QWERTY pinyin, 7 QWERTY
 * smart English; any other type is inert. Mode 1 (touch) hands Java the
 * whole candidate list as one page; mode 0 (key) pages by 5.
 * Strings reach Java as UTF-16 through NewString. The page buffer is split
 * on U+0000, the spell and prefix buffers on spaces.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAXIN    32    /* pending keys */
#define MAXCAND  60    /* candidates on the page */
#define MAXASSOC 30    /* association and English word candidates */
#define MAXLIST  16    /* 9-key spells, and prefixes */
#define MAXREAD  96    /* 9-key readings collected before ranking */
#define MAXWSYL  8     /* longest word pinyin can match, in syllables */
#define MAXWORD  64    /* longest user word, in UTF-16 units */
#define MAXUSER  4000  /* user words kept (oldest dropped first) */
#define MAXSTK   64    /* handwriting strokes looked at */
#define PAGE     5     /* key-mode page size */
#define GESTMIN  60.0  /* shortest gesture, in pixels */
#define NSYLMAX  448
#define NSTKMAX  320
#define NORANK   (1 << 14)

/* ---- built-in data ---- */

static const char SYLLABLES[] =
    "a ai an ang ao ba bai ban bang bao bei ben beng bi bian biao bie bin bing "
    "bo bu ca cai can cang cao ce cen ceng cha chai chan chang chao che chen "
    "cheng chi chong chou chu chua chuai chuan chuang chui chun chuo ci cong "
    "cou cu cuan cui cun cuo da dai dan dang dao de dei den deng di dia dian "
    "diao die ding diu dong dou du duan dui dun duo e ei en eng er fa fan fang "
    "fei fen feng fo fou fu ga gai gan gang gao ge gei gen geng gong gou gu gua "
    "guai guan guang gui gun guo ha hai han hang hao he hei hen heng hong hou "
    "hu hua huai huan huang hui hun huo ji jia jian jiang jiao jie jin jing "
    "jiong jiu ju juan jue jun ka kai kan kang kao ke kei ken keng kong kou ku "
    "kua kuai kuan kuang kui kun kuo la lai lan lang lao le lei leng li lia "
    "lian liang liao lie lin ling liu lo long lou lu luan lue lun luo lv ma mai "
    "man mang mao me mei men meng mi mian miao mie min ming miu mo mou mu na "
    "nai nan nang nao ne nei nen neng ni nian niang niao nie nin ning niu nong "
    "nou nu nuan nue nuo nv o ou pa pai pan pang pao pei pen peng pi pian piao "
    "pie pin ping po pou pu qi qia qian qiang qiao qie qin qing qiong qiu qu "
    "quan que qun ran rang rao re ren reng ri rong rou ru rua ruan rui run ruo "
    "sa sai san sang sao se sen seng sha shai shan shang shao she shei shen "
    "sheng shi shou shu shua shuai shuan shuang shui shun shuo si song sou su "
    "suan sui sun suo ta tai tan tang tao te teng ti tian tiao tie ting tong "
    "tou tu tuan tui tun tuo wa wai wan wang wei wen weng wo wu xi xia xian "
    "xiang xiao xie xin xing xiong xiu xu xuan xue xun ya yan yang yao ye yi "
    "yin ying yo yong you yu yuan yue yun za zai zan zang zao ze zei zen zeng "
    "zha zhai zhan zhang zhao zhe zhei zhen zheng zhi zhong zhou zhu zhua "
    "zhuai zhuan zhuang zhui zhun zhuo zi zong zou zu zuan zui zun zuo";

/* Syllable and its characters; the entry order ranks the syllables. */
static const char *const HANZI[] = {
    "de 的得地", "shi 是时事十使市", "yi 一以已衣", "bu 不部步", "le 了乐",
    "zai 在再", "ren 人认", "you 有又友", "wo 我", "ta 他她它", "zhe 这着",
    "ge 个哥歌", "men 们门", "zhong 中种", "lai 来", "shang 上", "da 大打达",
    "wei 为位", "he 和合河何", "guo 国过果", "di 第弟", "dao 到道刀",
    "shuo 说", "jiu 就九", "yao 要", "ni 你尼泥", "ma 吗妈马", "hao 好号浩",
    "ye 也业夜", "xia 下", "qu 去", "ke 可课", "hui 会回", "zi 字子自",
    "sheng 生", "nian 年", "ri 日", "yue 月", "xue 学", "jia 家加", "kan 看",
    "jian 见间", "xiang 想向", "zhi 只知之", "dui 对", "duo 多", "xiao 小笑",
    "shao 少", "tian 天田", "mei 没美每", "neng 能", "ming 明名", "hou 后候",
    "hen 很", "xin 心新", "nv 女", "chu 出", "gao 高告", "zen 怎",
    "hua 话花化", "kai 开", "dian 点电", "dong 东动", "fang 方放", "fa 发法",
    "fen 分", "er 二儿而", "san 三", "si 四思", "wu 五无", "liu 六",
    "qi 七起气", "ba 八", "xian 先现", "qian 前钱千", "zuo 做作坐左",
    "zou 走", "mi 米迷", "tai 太", "wen 问文", "shou 手受", "shui 水谁",
    "huo 火或", "shan 山", "mu 木目", "kou 口", "tu 土", "gan 干",
    "wang 王网", "gong 工公", "gu 古故", "ji 几机记己", "jin 进今金",
    "jing 经", "jiao 叫教", "li 里力理立", "liang 两", "lao 老", "ru 如入",
    "ran 然", "qing 请情", "xi 西系", "xie 写谢", "xing 行星", "yin 因音",
    "yu 雨鱼语", "yuan 元原", "zao 早", "zhu 住", "zui 最", "zhao 找",
    "zhen 真", "zheng 正", "shen 什身", "ne 呢", "na 那", "nan 男南难",
    "peng 朋", "rou 肉", "cai 才菜", "chang 长场常", "che 车", "chi 吃",
    "ci 次此", "cong 从", "dai 带代", "dan 但单", "dang 当", "deng 等",
    "dou 都", "fei 飞", "feng 风", "gei 给", "gen 跟", "hai 还海", "han 汉",
    "huan 欢", "mai 买卖", "bai 白百", "bei 北被", "ben 本", "bi 比笔",
    "bian 边变", "bie 别", "bing 并病", "an 安", "ai 爱", "a 啊", "tong 同",
    "wai 外", "wan 万玩", "kuai 快块",
};

/* Words: the word, then one syllable per character. */
static const char *const PHRASES[] = {
    "你好 ni hao", "你们 ni men", "我们 wo men", "他们 ta men", "她们 ta men",
    "人们 ren men", "中国 zhong guo", "中国人 zhong guo ren", "中文 zhong wen",
    "中心 zhong xin", "中间 zhong jian", "中午 zhong wu", "国家 guo jia",
    "大家 da jia", "大学 da xue", "大人 da ren", "不是 bu shi", "不要 bu yao",
    "不会 bu hui", "不能 bu neng", "不好 bu hao", "在家 zai jia",
    "现在 xian zai", "有人 you ren", "没有 mei you", "可以 ke yi",
    "时间 shi jian", "时候 shi hou", "事情 shi qing", "是的 shi de",
    "的话 de hua", "学生 xue sheng", "学习 xue xi", "好的 hao de",
    "好人 hao ren", "好看 hao kan", "朋友 peng you", "电话 dian hua",
    "电脑 dian nao", "什么 shen me", "怎么 zen me", "知道 zhi dao",
    "这个 zhe ge", "那个 na ge", "一个 yi ge", "一下 yi xia", "一起 yi qi",
    "已经 yi jing", "因为 yin wei", "所以 suo yi", "自己 zi ji",
    "老师 lao shi", "东西 dong xi", "工作 gong zuo", "生日 sheng ri",
    "今天 jin tian", "明天 ming tian", "天气 tian qi", "回家 hui jia",
    "喜欢 xi huan", "谢谢 xie xie", "再见 zai jian", "大家好 da jia hao",
    "你好吗 ni hao ma", "出来 chu lai", "起来 qi lai", "上海 shang hai",
    "北京 bei jing", "看见 kan jian", "说话 shuo hua", "问题 wen ti",
    "开心 kai xin", "快乐 kuai le", "水果 shui guo", "手机 shou ji",
    "发现 fa xian", "方法 fang fa", "多少 duo shao", "还是 hai shi",
    "就是 jiu shi", "但是 dan shi", "如果 ru guo", "十分 shi fen",
    "十年 shi nian", "他的 ta de", "我的 wo de", "你的 ni de", "和平 he ping",
    "小时 xiao shi", "地方 di fang", "后来 hou lai", "日子 ri zi",
    "女儿 nv er", "儿子 er zi", "心里 xin li", "生活 sheng huo",
    "同学 tong xue",
};

/* Character followed by its stroke classes (GB order, 提 as 1, hooks kept
 * with their stroke, turning strokes as 5). Order ranks equal matches. */
static const char STROKES[] =
    "的32511354 得33225111124 地121525 是251112134 时2511124 事12515112 "
    "十12 使3212534 市41252 一1 以5434 已515 衣413534 不1324 部4143125152 "
    "步2121233 了52 乐35234 在132121 再125121 人34 认4534 有132511 又54 "
    "友1354 我3121534 他32525 她531525 它44535 这4134454 着43111325111 "
    "个342 哥1251212512 歌12512125123534 们32425 门425 中2512 种312342512 "
    "来1431234 上211 大134 打12112 达134454 为4354 位3241431 和31234251 "
    "合341251 河44112512 何3212512 国25112141 过124454 果25111234 "
    "第31431451523 弟4351523 到15412122 道431325111454 刀53 说454325135 "
    "就412512341354 九35 要125221531 你3235234 尼51335 泥44151335 "
    "吗251551 妈531551 马551 好531521 号25115 浩4413121251 也525 业22431 "
    "夜41323544 下124 去12154 可12512 课4525111234 会341154 回251251 "
    "字445521 子521 自325111 生31121 年311212 日2511 月3511 学44345521 "
    "家4451353334 加53251 看311325111 见2535 间4252511 想1234251114544 "
    "向325251 只25134 知31134251 之454 对54124 多354354 小234 "
    "笑3143143134 少2343 天1134 田25121 没4413554 美431121134 每3155414 "
    "能5435113535 明25113511 名354251 后313251 候3225131134 很332511534 "
    "心4544 新4143112343312 女531 出52252 高4125125251 告3121251 "
    "怎312114544 话45312251 花1223235 化3235 开1132 点212514444 电25115 "
    "东15234 动115453 方4153 放41533134 发53544 法44112154 分3453 二11 "
    "儿35 而132522 三111 四25351 思251214544 五1251 无1135 六4134 七15 "
    "起1212134515 气3115 八34 先312135 现11212535 前431251122 "
    "钱3111511534 千312 做32122513134 作3231211 坐3434121 左13121 "
    "走1212134 米431234 迷431234454 太1344 问425251 文4134 手3112 "
    "受34434554 水2534 谁4532411121 火4334 或12511534 山252 木1234 目25111 "
    "口251 土121 干112 王1121 网253434 工121 公3454 古12251 故122513134 "
    "几35 机123435 记45515 己515 进1132454 今3445 金34112431 经55154121 "
    "叫25152 教12135213134 里2511211 力53 理11212511211 立41431 两1253434 "
    "老121335 如531251 入34 然354413444444 请4511212511 情44211212511 "
    "西125351 系3554234 写45151 谢453251113124 行332112 星251131121 "
    "因251341 音414312511 雨12524444 鱼35251211 语451251251 元1135 "
    "原1332511234 早251112 住3241121 最251112211154 找1211534 "
    "真1225111134 正12121 什3212 身3251113 呢25151335 那511352 男2512153 "
    "南122543112 难5432411121 朋35113511 肉253434 才123 菜12234431234 "
    "长3154 场121533 常24345251252 车1512 吃251315 次413534 此212135 从3434 "
    "带122245252 代32154 但3225111 单43251112 当243511 等314314121124 "
    "都1213251152 飞534 风3534 给551341251 跟2512121511534 还1324454 "
    "海4413155414 汉44154 欢543534 买544134 卖12544134 白32511 百132511 "
    "北21135 被4523453254 本12341 比1535 笔3143143115 边53454 变41223454 "
    "别2515322 并431132 病4134112534 安445531 爱3443451354 "
    "啊2515212512 同251251 外35424 万153 玩11211135 快4425134 块1215134";

static const char ENGLISH[] =
    "the of and to a in is it you that he was for on are with as i his they "
    "be at one have this from or had by not but what some we can out other "
    "were all there when up use your how said an each she which do their "
    "time if will way about many then them write would like so these her "
    "long make thing see him two has look more day could go come did number "
    "no most people my over know water than call first who may down side into its "
    "been now find any new work part take get place made live where after "
    "back little only man year came show every good me give our under name "
    "very through just great think say help line before turn same move right "
    "boy old too does tell set three want well also play small end put home "
    "read hand large even land here must big high such why ask men change "
    "went light kind off need house try us again point mother world near "
    "father hello gone love thank thanks yes ok please sorry phone friend "
    "happy morning night today";

static const char SYMBOLS[] = ", . ? ! ' \" : ; - @ / ( ) & _ # * + =";
static const char KEYPAD[] = "22233344455566677778889999";  /* a..z */
static const char *const PAD[10] = {
    "", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"
};
/* spell text of stroke keys 1..6: 一 丨 丿 丶 乛 ？ */
static const jchar STROKE_CH[6] = { 0x4E00, 0x4E28, 0x4E3F, 0x4E36, 0x4E5B, 0xFF1F };
static const jchar NOCHAR[1] = { 0 };

#define NHANZI   ((int)(sizeof HANZI / sizeof HANZI[0]))
#define NPHRASE  ((int)(sizeof PHRASES / sizeof PHRASES[0]))

/* ---- small helpers ---- */

typedef struct { jchar *p; int n, cap; } Buf;   /* growable UTF-16 text */

static void buf_add(Buf *b, const jchar *s, int n)
{
    if (n <= 0)
        return;
    if (b->n + n > b->cap) {
        int cap = b->cap ? b->cap : 64;
        jchar *q;
        while (cap < b->n + n)
            cap *= 2;
        if (!(q = realloc(b->p, cap * sizeof(jchar))))
            return;
        b->p = q;
        b->cap = cap;
    }
    memcpy(b->p + b->n, s, n * sizeof(jchar));
    b->n += n;
}

static void buf_ch(Buf *b, jchar c) { buf_add(b, &c, 1); }

static void buf_ascii(Buf *b, const char *s, int n)
{
    while (n-- > 0)
        buf_ch(b, (jchar)(unsigned char)*s++);
}

static void buf_free(Buf *b) { free(b->p); b->p = NULL; b->n = b->cap = 0; }

/* UTF-8 -> UTF-16; out needs room for n units. Bad bytes become U+FFFD. */
static int utf8_dec(const char *s, int n, jchar *out)
{
    const unsigned char *u = (const unsigned char *)s;
    int i = 0, k = 0;
    while (i < n) {
        unsigned c = u[i], min = 0;
        int need = 0, j;
        if (c >= 0x80) {
            if ((c & 0xE0) == 0xC0)      { need = 1; c &= 0x1F; min = 0x80; }
            else if ((c & 0xF0) == 0xE0) { need = 2; c &= 0x0F; min = 0x800; }
            else if ((c & 0xF8) == 0xF0) { need = 3; c &= 0x07; min = 0x10000; }
            else need = -1;
        }
        for (j = 1; need > 0 && j <= need; j++) {
            if (i + j >= n || (u[i + j] & 0xC0) != 0x80)
                break;
            c = (c << 6) | (u[i + j] & 0x3F);
        }
        if (need < 0 || (need > 0 && j <= need) || c < min || c > 0x10FFFF
                || (c >= 0xD800 && c < 0xE000)) {
            out[k++] = 0xFFFD;
            i++;
            continue;
        }
        i += need + 1;
        if (c >= 0x10000) {
            c -= 0x10000;
            out[k++] = (jchar)(0xD800 + (c >> 10));
            out[k++] = (jchar)(0xDC00 + (c & 0x3FF));
        } else {
            out[k++] = (jchar)c;
        }
    }
    return k;
}

/* UTF-16 -> UTF-8 (lone surrogates become U+FFFD); out needs 3n bytes. */
static int utf8_enc(const jchar *s, int n, char *out)
{
    static const unsigned char LEAD[5] = { 0, 0, 0xC0, 0xE0, 0xF0 };
    int i, j, k = 0, len;
    for (i = 0; i < n; i++) {
        unsigned c = s[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (s[++i] - 0xDC00);
        else if (c >= 0xD800 && c < 0xE000)
            c = 0xFFFD;
        len = c < 0x80 ? 1 : c < 0x800 ? 2 : c < 0x10000 ? 3 : 4;
        out[k] = (char)(LEAD[len] | c >> 6 * (len - 1));
        for (j = 1; j < len; j++)
            out[k + j] = (char)(0x80 | (c >> 6 * (len - 1 - j) & 0x3F));
        k += len;
    }
    return k;
}

/* Next space-separated token of s from *pos; returns its length, 0 at the end. */
static int token(const char *s, int *pos, const char **t)
{
    int i = *pos, j;
    while (s[i] == ' ')
        i++;
    for (j = i; s[j] && s[j] != ' '; j++)
        ;
    *t = s + i;
    *pos = j;
    return j - i;
}

static int is_cjk(jchar c) { return (c >= 0x3400 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF); }

/* A usable user word: 1..MAXWORD units, no control characters (U+0000
 * would split the page buffer, a newline the file). */
static int word_ok(const jchar *w, int n)
{
    int i;
    for (i = 0; i < n && w[i] >= 0x20; i++)
        ;
    return n > 0 && n <= MAXWORD && i == n;
}

/* ---- tables ---- */

typedef struct { char s[8], keys[8]; int len, rank, hz, nhz; } Syl;
typedef struct { jchar *w; int n, ns; short syl[MAXWSYL]; char kind; } Word;  /* kind P, U or H */
typedef struct { jchar c; const char *seq; int len; } Stk;

static Syl syl[NSYLMAX];
static int nsyl, order[NSYLMAX];  /* order: longest first, then by rank */
static int hzsyl[NHANZI];         /* syllable of each HANZI entry */
static Buf hzbuf;                 /* characters of all syllables */
static Word phrase[NPHRASE];
static int nphrase;
static Stk stk[NSTKMAX];
static int nstk, maxstk, ready;

static int syl_find(const char *s, int n)
{
    int i;
    for (i = 0; i < nsyl; i++)
        if (syl[i].len == n && !memcmp(syl[i].s, s, n))
            return i;
    return -1;
}

/* Lowest rank of the syllables longer than n starting with s[0..n);
 * NORANK if there are none. */
static int prefix_rank(const char *s, int n)
{
    int i, r = NORANK;
    for (i = 0; i < nsyl; i++)
        if (syl[i].len > n && !memcmp(syl[i].s, s, n) && syl[i].rank < r)
            r = syl[i].rank;
    return r;
}

/* Reading of a character: the first HANZI entry listing it, or -1. */
static int char_syl(jchar c)
{
    int i, j;
    for (i = 0; i < NHANZI; i++) {
        const Syl *s = hzsyl[i] >= 0 ? &syl[hzsyl[i]] : NULL;
        for (j = 0; s && j < s->nhz; j++)
            if (hzbuf.p[s->hz + j] == c)
                return hzsyl[i];
    }
    return -1;
}

static int order_cmp(const void *a, const void *b)
{
    const Syl *x = &syl[*(const int *)a], *y = &syl[*(const int *)b];
    return x->len != y->len ? y->len - x->len : x->rank - y->rank;
}

static void build(void)
{
    jchar tmp[128];
    const char *t;
    int i, j, n, pos = 0;

    if (ready)
        return;
    while ((n = token(SYLLABLES, &pos, &t)) > 0 && nsyl < NSYLMAX) {
        Syl *s = &syl[nsyl];
        if (n > 6)
            continue;
        memcpy(s->s, t, n);
        for (i = 0; i < n; i++)
            s->keys[i] = KEYPAD[t[i] - 'a'];
        s->len = n;
        s->rank = 1000 + nsyl;
        order[nsyl] = nsyl;
        nsyl++;
    }
    for (i = 0; i < NHANZI; i++) {
        pos = 0;
        n = token(HANZI[i], &pos, &t);
        hzsyl[i] = j = syl_find(t, n);
        t += n + 1;
        if (j < 0 || strlen(t) > sizeof tmp / sizeof tmp[0])
            continue;
        syl[j].hz = hzbuf.n;
        syl[j].nhz = utf8_dec(t, (int)strlen(t), tmp);
        syl[j].rank = i;
        buf_add(&hzbuf, tmp, syl[j].nhz);
    }
    qsort(order, nsyl, sizeof order[0], order_cmp);
    for (i = 0; i < NPHRASE; i++) {
        Word *w = &phrase[nphrase];
        pos = 0;
        n = token(PHRASES[i], &pos, &t);
        if (!(w->w = malloc(n * sizeof(jchar))))
            continue;
        w->n = utf8_dec(t, n, w->w);
        w->kind = 'P';
        for (w->ns = 0; (n = token(PHRASES[i], &pos, &t)) > 0 && w->ns < MAXWSYL; w->ns++)
            if ((w->syl[w->ns] = (short)syl_find(t, n)) < 0)
                break;
        if (w->ns == w->n && (n = token(PHRASES[i], &pos, &t)) == 0)
            nphrase++;
        else
            free(w->w);  /* malformed entry */
    }
    for (pos = 0; (n = token(STROKES, &pos, &t)) > 0 && nstk < NSTKMAX;) {
        for (i = 0; i < n && (t[i] < '1' || t[i] > '5'); i++)
            ;
        if (i == 0 || i == n || utf8_dec(t, i, tmp) != 1)
            continue;
        stk[nstk].c = tmp[0];
        stk[nstk].seq = t + i;
        stk[nstk].len = n - i;
        if (n - i > maxstk)
            maxstk = n - i;
        nstk++;
    }
    ready = 1;
}

/* ---- user word list ---- */

static Word *user;                /* oldest first */
static int nuser, capuser, dirty;
static char *udb_dir;             /* app files dir; NULL off Android */

/* A word's pinyin: each character's table reading (see char_syl). Words
 * with a character outside the table, or longer than MAXWSYL, get none. */
static void word_read(Word *w)
{
    int i, s;
    w->ns = 0;
    if (w->n < 2 || w->n > MAXWSYL)
        return;
    for (i = 0; i < w->n; i++) {
        if ((s = char_syl(w->w[i])) < 0)
            return;
        w->syl[i] = (short)s;
    }
    w->ns = w->n;
}

static int user_find(const jchar *w, int n)
{
    int i;
    for (i = 0; i < nuser; i++)
        if (user[i].n == n && !memcmp(user[i].w, w, n * sizeof(jchar)))
            return i;
    return -1;
}

static void user_del(int i)
{
    free(user[i].w);
    memmove(user + i, user + i + 1, (nuser - i - 1) * sizeof(Word));
    nuser--;
    dirty = 1;
}

/* Add a word as the newest; a handwriting pair already known moves there. */
static int user_add(const jchar *w, int n, char kind)
{
    int i = user_find(w, n);
    Word *u;
    if (i >= 0) {
        if (kind == 'H' && i != nuser - 1) {
            Word keep = user[i];
            memmove(user + i, user + i + 1, (nuser - i - 1) * sizeof(Word));
            user[nuser - 1] = keep;
            dirty = 1;
        }
        return 1;
    }
    if (nuser >= MAXUSER)
        user_del(0);
    if (nuser == capuser) {
        int cap = capuser ? capuser * 2 : 64;
        Word *q = realloc(user, cap * sizeof(Word));
        if (!q)
            return 0;
        user = q;
        capuser = cap;
    }
    u = &user[nuser];
    if (!(u->w = malloc(n * sizeof(jchar))))
        return 0;
    memcpy(u->w, w, n * sizeof(jchar));
    u->n = n;
    u->kind = kind;
    word_read(u);
    nuser++;
    dirty = 1;
    return 1;
}

static void user_clear(void)
{
    while (nuser > 0)
        free(user[--nuser].w);
    free(user);
    user = NULL;
    capuser = dirty = 0;
}

static char *udb_path(const char *suffix)
{
    char *p = malloc(strlen(udb_dir) + strlen(suffix) + 20);
    if (p)
        sprintf(p, "%s/yulong_udb.dat%s", udb_dir, suffix);
    return p;
}

static void udb_load(void)
{
    char *path, *data = NULL, *s, *e;
    long len = 0;
    jchar w[4 * MAXWORD];
    FILE *f;

    if (!udb_dir || !(path = udb_path("")))
        return;
    f = fopen(path, "rb");
    free(path);
    if (!f)
        return;
    if (fseek(f, 0, SEEK_END) || (len = ftell(f)) <= 0 || fseek(f, 0, SEEK_SET)
            || !(data = malloc(len)) || fread(data, 1, len, f) != (size_t)len)
        len = 0;
    fclose(f);
    for (s = data; len && s < data + len; s = e + 1) {
        int m, n;
        if (!(e = memchr(s, '\n', data + len - s)))
            e = data + len;
        m = (int)(e - s);
        if (m > 0 && s[m - 1] == '\r')
            m--;
        if (m < 3 || m - 2 > 4 * MAXWORD || (s[0] != 'U' && s[0] != 'H') || s[1] != '\t')
            continue;
        if (word_ok(w, n = utf8_dec(s + 2, m - 2, w)))
            user_add(w, n, s[0]);
    }
    free(data);
    dirty = 0;
}

/* Write the list to a temp file, then rename it over yulong_udb.dat. */
static int udb_save(void)
{
    char line[3 * MAXWORD + 4], *tmp, *path;
    FILE *f = NULL;
    int i, ok;

    if (!udb_dir)
        return 0;
    mkdir(udb_dir, 0700);
    tmp = udb_path(".tmp");
    path = udb_path("");
    ok = tmp && path && (f = fopen(tmp, "wb")) != NULL;
    for (i = 0; ok && i < nuser; i++) {
        int n = utf8_enc(user[i].w, user[i].n, line + 2);
        line[0] = user[i].kind;
        line[1] = '\t';
        line[n + 2] = '\n';
        ok = fwrite(line, 1, n + 3, f) == (size_t)(n + 3);
    }
    if (f && fclose(f))
        ok = 0;
    ok = ok && rename(tmp, path) == 0;
    if (!ok && tmp)
        remove(tmp);
    if (ok)
        dirty = 0;
    free(tmp);
    free(path);
    return ok;
}

/* ---- engine state ---- */

typedef struct { char s[2 * MAXIN + 2]; int k, partial, phrase; short rk[MAXIN]; } Reading;
typedef struct { int k, partial, end[MAXIN]; char s[MAXIN][8]; } Parts;

static struct {
    int mode, type, shift;
    char in[MAXIN + 1];           /* pending keys: letters/' (6, 7) or digits */
    int nin;
    Buf text;                     /* last committed text */
    jchar ctx[10];                /* text before the cursor */
    int nctx;
    int spell[MAXLIST], nspell;   /* 9-key readings (indexes into rd) */
    int prefix[MAXLIST], nprefix;
    int aspell, aprefix, aisprefix;
    Buf ctext;                    /* candidate texts */
    int coff[MAXCAND], clen[MAXCAND], cuse[MAXCAND], ncand;
    int page, sel;                /* key-mode paging */
} E = { .mode = 1 };

static Reading rd[MAXREAD];
static int nrd, okd[MAXIN + 1];
static char cur[2 * MAXIN + 2];
static short currk[MAXIN];
static Buf out;                   /* scratch for strings handed to Java */

static void cand_clear(void) { E.ncand = E.ctext.n = E.page = E.sel = 0; }

/* Add a candidate unless it is empty, already there or the page is full;
 * use = pending keys it consumes. */
static void cand_add(const jchar *s, int n, int use)
{
    int i;
    if (n <= 0 || E.ncand >= MAXCAND)
        return;
    for (i = 0; i < E.ncand; i++)
        if (E.clen[i] == n && !memcmp(E.ctext.p + E.coff[i], s, n * sizeof(jchar)))
            return;
    E.coff[E.ncand] = E.ctext.n;
    buf_add(&E.ctext, s, n);
    if (E.ctext.n != E.coff[E.ncand] + n)
        return;
    E.clen[E.ncand] = n;
    E.cuse[E.ncand++] = use;
}

static void ctx_push(const jchar *s, int n)
{
    int i;
    for (i = 0; i < n; i++) {
        if (E.nctx == 10) {
            memmove(E.ctx, E.ctx + 1, 9 * sizeof(jchar));
            E.nctx--;
        }
        E.ctx[E.nctx++] = s[i];
    }
}

/* After a committed character: the rest of user words and phrases that
 * start with it, newest user words first. */
static void cands_assoc(void)
{
    jchar c;
    int i, j;
    if (!E.nctx || !is_cjk(c = E.ctx[E.nctx - 1]))
        return;
    for (i = nuser - 1; i >= 0 && E.ncand < MAXASSOC; i--) {
        const Word *w = &user[i];
        for (j = 0; j < w->n && is_cjk(w->w[j]); j++)
            ;
        if (w->n >= 2 && j == w->n && w->w[0] == c)
            cand_add(w->w + 1, w->n - 1, 0);
    }
    for (i = 0; i < nphrase && E.ncand < MAXASSOC; i++)
        if (phrase[i].w[0] == c)
            cand_add(phrase[i].w + 1, phrase[i].n - 1, 0);
}

static void cands_symbols(void)
{
    const char *t;
    int n, pos = 0;
    jchar c;
    while ((n = token(SYMBOLS, &pos, &t)) > 0) {
        c = (jchar)t[0];
        cand_add(&c, 1, 0);
    }
}

/* ---- pinyin ---- */

/* Split QWERTY letters in[0..n) into syllables, longest first but keeping
 * the rest readable; ' forces a break, the last part may be partial. */
static int parse_qwerty(const char *in, int n, Parts *P)
{
    int ok[MAXIN + 2], p, i, best, L;
    ok[n] = 1;
    for (p = n - 1; p >= 0; p--) {
        ok[p] = 0;
        if (in[p] == '\'') {
            ok[p] = ok[p + 1];
            continue;
        }
        for (i = 0; i < nsyl && !ok[p]; i++)
            if (p + syl[i].len <= n && !memcmp(in + p, syl[i].s, syl[i].len) && ok[p + syl[i].len])
                ok[p] = 1;
        if (!ok[p] && n - p < 7 && !memchr(in + p, '\'', n - p) && prefix_rank(in + p, n - p) < NORANK)
            ok[p] = 1;
    }
    P->k = P->partial = 0;
    if (!ok[0])
        return 0;
    for (p = 0; p < n && in[p] == '\''; p++)
        ;
    while (p < n) {
        best = -1;
        for (i = 0; i < nsyl; i++) {
            L = syl[i].len;
            if (p + L <= n && !memcmp(in + p, syl[i].s, L) && ok[p + L] && (best < 0 || L > syl[best].len))
                best = i;
        }
        L = best >= 0 ? syl[best].len : n - p;
        memcpy(P->s[P->k], in + p, L);
        P->s[P->k][L] = 0;
        P->partial = best < 0;
        for (p += L; p < n && in[p] == '\''; p++)
            ;
        P->end[P->k++] = p;
    }
    return P->k > 0;
}

/* Does word w have j syllables matching the first j parts? */
static int word_match(const Word *w, const Parts *P, int j)
{
    int i;
    if (w->ns != j)
        return 0;
    for (i = 0; i < j; i++) {
        const char *s = syl[w->syl[i]].s;
        if (i == P->k - 1 && P->partial ? strncmp(s, P->s[i], strlen(P->s[i])) : strcmp(s, P->s[i]))
            return 0;
    }
    return 1;
}

static void cand_chars(int j, int use)
{
    int i;
    for (i = 0; i < syl[j].nhz; i++)
        cand_add(hzbuf.p + syl[j].hz + i, 1, use);
}

/* Words matching the most parts first, then characters of the first part
 * (of every syllable it starts, when it is the only part). */
static void cands_pinyin(const Parts *P)
{
    int i, j, L = (int)strlen(P->s[0]);
    for (j = P->k; j >= 2; j--) {
        for (i = nuser - 1; i >= 0; i--)
            if (word_match(&user[i], P, j))
                cand_add(user[i].w, user[i].n, P->end[j - 1]);
        for (i = 0; i < nphrase; i++)
            if (word_match(&phrase[i], P, j))
                cand_add(phrase[i].w, phrase[i].n, P->end[j - 1]);
    }
    if ((j = syl_find(P->s[0], L)) >= 0 && !(P->k == 1 && P->partial))
        cand_chars(j, P->end[0]);
    for (i = 0; P->k == 1 && i < NHANZI; i++)
        if ((j = hzsyl[i]) >= 0 && syl[j].len > L && !memcmp(syl[j].s, P->s[0], L))
            cand_chars(j, P->end[0]);
}

/* 9-key: okd[p] = the digits from p have a reading. */
static void calc_okd(void)
{
    int n = E.nin, p, i, L;
    okd[n] = 1;
    for (p = n - 1; p >= 0; p--) {
        okd[p] = 0;
        for (i = 0; i < nsyl && !okd[p]; i++) {
            L = syl[i].len;
            if (L <= n - p ? !memcmp(syl[i].keys, E.in + p, L) && okd[p + L]
                           : !memcmp(syl[i].keys, E.in + p, n - p))
                okd[p] = 1;
        }
    }
}

static void reading_parts(const Reading *r, Parts *P)
{
    const char *s = r->s;
    int n, used = 0;
    P->k = 0;
    P->partial = r->partial;
    while (*s) {
        for (n = 0; s[n] && s[n] != '\''; n++)
            ;
        memcpy(P->s[P->k], s, n);
        P->s[P->k][n] = 0;
        used += n;
        P->end[P->k++] = used;
        s += n + (s[n] != 0);
    }
}

static void add_reading(int len, int k, int partial)
{
    Reading *r;
    Parts P;
    int i;
    cur[len] = 0;
    for (i = 0; i < nrd; i++)
        if (!strcmp(rd[i].s, cur))
            return;
    if (nrd >= MAXREAD)
        return;
    r = &rd[nrd++];
    memcpy(r->s, cur, len + 1);
    r->k = k;
    r->partial = partial;
    memcpy(r->rk, currk, k * sizeof(short));
    r->phrase = 0;
    if (k < 2)
        return;
    reading_parts(r, &P);
    for (i = 0; i < nuser && !r->phrase; i++)
        r->phrase = word_match(&user[i], &P, k);
    for (i = 0; i < nphrase && !r->phrase; i++)
        r->phrase = word_match(&phrase[i], &P, k);
}

/* Collect the readings of the digits from p; cur[0..len) holds k parts. */
static void dfs(int p, int len, int k)
{
    int n = E.nin, at = len ? len + 1 : 0, i, L = n - p;
    if (p == n) {
        add_reading(len, k, 0);
        return;
    }
    if (len)
        cur[len] = '\'';
    for (i = 0; i < nsyl && nrd < MAXREAD; i++) {
        const Syl *s = &syl[order[i]];
        if (s->len > L || memcmp(s->keys, E.in + p, s->len) || !okd[p + s->len])
            continue;
        memcpy(cur + at, s->s, s->len);
        currk[k] = (short)s->rank;
        dfs(p + s->len, at + s->len, k + 1);
    }
    for (i = 0; i < nsyl && nrd < MAXREAD; i++) {  /* partial last part */
        const Syl *s = &syl[order[i]];
        if (s->len <= L || memcmp(s->keys, E.in + p, L) || syl_find(s->s, L) >= 0)
            continue;
        memcpy(cur + at, s->s, L);
        currk[k] = (short)prefix_rank(s->s, L);
        add_reading(at + L, k + 1, 1);
    }
}

/* Readings with a word first, then fewer parts, then syllable rank. */
static int rd_cmp(const void *a, const void *b)
{
    const Reading *x = a, *y = b;
    int i;
    if (x->phrase != y->phrase)
        return y->phrase - x->phrase;
    if (x->k != y->k)
        return x->k - y->k;
    for (i = 0; i < x->k; i++)
        if (x->rk[i] != y->rk[i])
            return x->rk[i] - y->rk[i];
    return strcmp(x->s, y->s);
}

/* Rebuild the 9-key spell (complete) and prefix (partial) lists. */
static void update_lists(void)
{
    int i;
    E.nspell = E.nprefix = E.aspell = E.aprefix = E.aisprefix = nrd = 0;
    if (E.type != 1 || !E.nin)
        return;
    calc_okd();
    if (okd[0])
        dfs(0, 0, 0);
    qsort(rd, nrd, sizeof rd[0], rd_cmp);
    for (i = 0; i < nrd; i++) {
        if (!rd[i].partial && E.nspell < MAXLIST)
            E.spell[E.nspell++] = i;
        else if (rd[i].partial && E.nprefix < MAXLIST)
            E.prefix[E.nprefix++] = i;
    }
    E.aisprefix = E.nspell == 0;
}

/* ---- stroke and English candidates ---- */

static int stroke_match(const Stk *s)
{
    int i;
    if (s->len < E.nin)
        return 0;
    for (i = 0; i < E.nin; i++)
        if (E.in[i] != '6' && E.in[i] != s->seq[i])
            return 0;
    return 1;
}

/* Characters whose strokes start with the keys: exact length first. */
static void cands_stroke(void)
{
    int L, i;
    for (L = E.nin; L <= maxstk && E.ncand < MAXCAND; L++)
        for (i = 0; i < nstk; i++)
            if (stk[i].len == L && stroke_match(&stk[i]))
                cand_add(&stk[i].c, 1, E.nin);
}

static jchar upper(jchar c) { return c >= 'a' && c <= 'z' ? (jchar)(c - 32) : c; }

/* Offer an English word if it fits the keys. Pass 0: same length only,
 * pass 1: longer only, pass 2: either. */
static void en_offer(const jchar *w, int n, int pass)
{
    jchar t[MAXWORD];
    int i, up = 0, all = 0;
    if (n > MAXWORD || n < E.nin || E.ncand >= MAXASSOC || (pass == 0 && n != E.nin)
            || (pass == 1 && n == E.nin))
        return;
    for (i = 0; i < n; i++) {
        jchar c = w[i] | 0x20;
        if (c < 'a' || c > 'z')
            return;
        if (i < E.nin && (E.type == 3 ? KEYPAD[c - 'a'] != E.in[i] : c != (E.in[i] | 0x20)))
            return;
        t[i] = w[i];
    }
    if (E.type == 3) {
        up = E.shift;
    } else {
        up = E.in[0] >= 'A' && E.in[0] <= 'Z';
        for (all = up && E.nin >= 2, i = 1; all && i < E.nin; i++)
            all = E.in[i] >= 'A' && E.in[i] <= 'Z';
    }
    for (i = 0; i < n && (up || all); i++)
        if (i == 0 || all)
            t[i] = upper(t[i]);
    cand_add(t, n, E.nin);
}

static void en_words(int pass)
{
    jchar w[MAXWORD];
    const char *t;
    int i, n, pos = 0;
    for (i = nuser - 1; i >= 0; i--)
        en_offer(user[i].w, user[i].n, pass);
    while ((n = token(ENGLISH, &pos, &t)) > 0) {
        for (i = 0; i < n && i < MAXWORD; i++)
            w[i] = (jchar)t[i];
        en_offer(w, n, pass);
    }
}

/* 9-key English: words on exactly these keys, then longer ones, else the
 * first letter combinations. */
static void cands_en9(void)
{
    int idx[MAXIN] = { 0 }, i, k;
    jchar w[MAXIN];
    en_words(0);
    en_words(1);
    if (E.ncand)
        return;
    for (k = 0; k < 10; k++) {
        for (i = 0; i < E.nin; i++)
            w[i] = (jchar)PAD[E.in[i] - '0'][idx[i]];
        if (E.shift)
            w[0] = upper(w[0]);
        cand_add(w, E.nin, E.nin);
        for (i = E.nin - 1; i >= 0; i--) {  /* odometer, last key fastest */
            if (PAD[E.in[i] - '0'][++idx[i]])
                break;
            idx[i] = 0;
        }
        if (i < 0)
            break;
    }
}

/* Smart English: the typed letters, then words starting with them. */
static void cands_smart(void)
{
    int i;
    jchar w[MAXIN];
    for (i = 0; i < E.nin; i++)
        w[i] = (jchar)E.in[i];
    cand_add(w, E.nin, E.nin);
    en_words(2);
}

/* ---- recompute, keys, selection ---- */

/* Candidates for the pending input, or the idle page when there is none. */
static void recompute(void)
{
    Parts P;
    int end, r;
    cand_clear();
    if (!E.nin) {
        if (E.type == 3 || E.type == 7)
            cands_symbols();
        else if (E.type == 1 || E.type == 2 || E.type == 6)
            cands_assoc();
        return;
    }
    switch (E.type) {
    case 6:  /* the longest readable start of the letters */
        for (end = E.nin; end > 0; end--)
            if (parse_qwerty(E.in, end, &P)) {
                cands_pinyin(&P);
                break;
            }
        break;
    case 1:
        if (E.aisprefix ? E.nprefix > 0 : E.nspell > 0) {
            r = E.aisprefix ? E.prefix[E.aprefix] : E.spell[E.aspell];
            reading_parts(&rd[r], &P);
            cands_pinyin(&P);
        }
        break;
    case 2: cands_stroke(); break;
    case 3: cands_en9(); break;
    case 7: cands_smart(); break;
    }
}

static void changed(void)
{
    update_lists();
    recompute();
}

static int select_cand(int i)
{
    int use;
    E.text.n = 0;
    if (i < 0 || i >= E.ncand)
        return 0;
    buf_add(&E.text, E.ctext.p + E.coff[i], E.clen[i]);
    use = E.cuse[i] < E.nin ? E.cuse[i] : E.nin;
    while (use < E.nin && E.in[use] == '\'')
        use++;
    memmove(E.in, E.in + use, E.nin - use);
    E.nin -= use;
    ctx_push(E.text.p, E.text.n);
    changed();
    return 1;
}

static int page_items(void)
{
    int left = E.ncand - E.page * PAGE;
    return E.mode == 0 ? (left < PAGE ? left : PAGE) : E.ncand;
}

/* Key mode only: paging and selection keys while input is pending. */
static int key_nav(int key)
{
    if (!E.nin)
        return 0;
    if (key == 4) {
        E.nin = 0;
        changed();
        return 1;
    }
    if (!E.ncand)
        return 0;
    switch (key) {
    case 19: if (E.page > 0) E.page--, E.sel = 0; return 1;
    case 20: if ((E.page + 1) * PAGE < E.ncand) E.page++, E.sel = 0; return 1;
    case 21: if (E.sel > 0) E.sel--; return 1;
    case 22: if (E.sel + 1 < page_items()) E.sel++; return 1;
    case 23: case 66: select_cand(E.page * PAGE + E.sel); return 1;
    }
    return 0;
}

/* One key; returns whether the engine took it. */
static int handle_key(int key)
{
    int t = E.type, d = key - 7;  /* digit, for keys 7..16 */
    char c;

    if (t == 0)
        return 0;
    if (E.mode == 0 && key_nav(key))
        return 1;
    if (key == 67) {  /* delete */
        if (!E.nin)
            return 0;
        E.nin--;
        changed();
        return 1;
    }
    if (t == 6 || t == 7) {
        if (key >= 29 && key <= 54) {  /* a..z: always ours */
            c = (char)('a' + key - 29);
            if (E.nin < MAXIN) {
                E.in[E.nin++] = t == 7 && E.shift ? (char)(c - 32) : c;
                changed();
            }
            return 1;
        }
        if (t == 6 && key == 62 && E.nin) {  /* space: syllable break */
            if (E.in[E.nin - 1] != '\'' && E.nin < MAXIN) {
                E.in[E.nin++] = '\'';
                changed();
            }
            return 1;
        }
        return 0;
    }
    if (key < 7 || key > 16)
        return 0;
    if ((t == 1 || t == 3) ? d < 2 : (d < 1 || d > 6))
        return E.nin > 0;  /* unused digit: swallow it only mid-input */
    if (E.nin >= MAXIN)
        return 1;
    E.in[E.nin++] = (char)('0' + d);
    changed();
    if (t == 1 ? !E.nspell && !E.nprefix : t == 2 && !E.ncand) {
        E.nin--;  /* nothing would match: ignore the key */
        changed();
    }
    return 1;
}

/* ---- JNI helpers ---- */

#define IE(ret, name) JNIEXPORT ret JNICALL \
    Java_com_zenlalio_android_coolpadime_nativeengine_InputEngineNative_##name
#define HW(ret, name) JNIEXPORT ret JNICALL \
    Java_com_zenlalio_android_coolpadime_nativeengine_HandWriteNative_##name
#define ENV JNIEnv *env, jclass cls
#define JB(x) ((x) ? JNI_TRUE : JNI_FALSE)

static jstring jnew(JNIEnv *env, const jchar *s, int n)
{
    return (*env)->NewString(env, n > 0 ? s : NOCHAR, n > 0 ? n : 0);
}

/* Clear a pending Java exception; returns whether there was one. */
static int jfail(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

/* Copy a Java string, trimmed of spaces; -1 unless word_ok. */
static int jword(JNIEnv *env, jstring s, jchar *w)
{
    int n, a = 0;
    if (!s || (n = (*env)->GetStringLength(env, s)) <= 0 || n > MAXWORD + 16)
        return -1;
    (*env)->GetStringRegion(env, s, 0, n, w);
    while (n > 0 && (w[n - 1] == ' ' || w[n - 1] == '\t' || w[n - 1] == 0x3000))
        n--;
    while (a < n && (w[a] == ' ' || w[a] == '\t' || w[a] == 0x3000))
        a++;
    n -= a;
    memmove(w, w + a, n * sizeof(jchar));
    return word_ok(w, n) ? n : -1;
}

/* The app's files dir through android.app.ActivityThread; NULL when those
 * classes are missing (a plain JVM) or anything fails. */
static char *files_dir(JNIEnv *env)
{
    jclass at = (*env)->FindClass(env, "android/app/ActivityThread"), c;
    jobject app = NULL, dir = NULL;
    jstring path = NULL;
    jmethodID m;
    const char *s;
    char *res = NULL;

    if (jfail(env) || !at)
        return NULL;
    m = (*env)->GetStaticMethodID(env, at, "currentApplication", "()Landroid/app/Application;");
    if (!jfail(env) && m)
        app = (*env)->CallStaticObjectMethod(env, at, m);
    if (!jfail(env) && app) {
        c = (*env)->GetObjectClass(env, app);
        m = (*env)->GetMethodID(env, c, "getFilesDir", "()Ljava/io/File;");
        if (!jfail(env) && m)
            dir = (*env)->CallObjectMethod(env, app, m);
        (*env)->DeleteLocalRef(env, c);
    }
    if (!jfail(env) && dir) {
        c = (*env)->GetObjectClass(env, dir);
        m = (*env)->GetMethodID(env, c, "getAbsolutePath", "()Ljava/lang/String;");
        if (!jfail(env) && m)
            path = (*env)->CallObjectMethod(env, dir, m);
        (*env)->DeleteLocalRef(env, c);
    }
    if (!jfail(env) && path) {
        if ((s = (*env)->GetStringUTFChars(env, path, NULL)) != NULL) {
            if ((res = malloc(strlen(s) + 1)) != NULL)
                strcpy(res, s);
            (*env)->ReleaseStringUTFChars(env, path, s);
        }
        jfail(env);
    }
    (*env)->DeleteLocalRef(env, at);
    if (app)
        (*env)->DeleteLocalRef(env, app);
    if (dir)
        (*env)->DeleteLocalRef(env, dir);
    if (path)
        (*env)->DeleteLocalRef(env, path);
    return res;
}

static void engine_free(void)
{
    user_clear();
    buf_free(&E.text);
    buf_free(&E.ctext);
    buf_free(&out);
    memset(&E, 0, sizeof E);
    E.mode = 1;
    nrd = 0;
    free(udb_dir);
    udb_dir = NULL;
}

/* ---- InputEngineNative ---- */

IE(jboolean, initInputEngine)(ENV)
{
    build();
    engine_free();
    udb_dir = files_dir(env);
    udb_load();
    return JNI_TRUE;
}

IE(jboolean, releaseInputEngine)(ENV)
{
    if (dirty)
        udb_save();
    engine_free();
    return JNI_TRUE;
}

IE(jboolean, saveUserDBFile)(ENV) { return JB(udb_save()); }

IE(jboolean, setInputMode)(ENV, jint m)
{
    if (m != 0 && m != 1)
        return JNI_FALSE;
    E.mode = m;
    E.page = E.sel = 0;
    return JNI_TRUE;
}

/* A new field or keyboard: drop pending input and pick the type. */
IE(jboolean, setInputType)(ENV, jint t)
{
    build();
    if (dirty)
        udb_save();
    E.type = (t == 1 || t == 2 || t == 3 || t == 6 || t == 7) ? t : 0;
    E.nin = E.text.n = E.shift = 0;
    changed();
    return JB(E.type);
}

IE(jboolean, handleInputEvent)(ENV, jint mod, jint key, jint ch)
{
    build();
    E.text.n = 0;
    return JB(handle_key(key));
}

IE(jstring, getTextBuffer)(ENV) { return jnew(env, E.text.p, E.text.n); }
IE(jboolean, clearTextBuffer)(ENV) { E.text.n = 0; return JNI_TRUE; }
IE(jboolean, selectPageIndex)(ENV, jint i) { return JB(select_cand(E.mode ? i : E.page * PAGE + i)); }
IE(jint, getPageBufferCount)(ENV) { return page_items(); }

/* Candidates of the page joined by U+0000 (touch mode: all of them). */
IE(jstring, getPageBuffer)(ENV)
{
    int i, a = E.mode ? 0 : E.page * PAGE, b = a + page_items();
    out.n = 0;
    for (i = a; i < b; i++) {
        if (i > a)
            buf_ch(&out, 0);
        buf_add(&out, E.ctext.p + E.coff[i], E.clen[i]);
    }
    return jnew(env, out.p, out.n);
}

/* 9-key readings (indexes into rd) joined by spaces, into out. */
static void join_readings(const int *idx, int n)
{
    int i;
    out.n = 0;
    for (i = 0; E.type == 1 && i < n; i++) {
        if (i)
            buf_ch(&out, ' ');
        buf_ascii(&out, rd[idx[i]].s, (int)strlen(rd[idx[i]].s));
    }
}

/* Type 1: the spellings; 6 and 7: the letters; 2: the strokes. */
IE(jstring, getSpellBuffer)(ENV)
{
    int i;
    join_readings(E.spell, E.nspell);
    if (E.type == 6 || E.type == 7)
        buf_ascii(&out, E.in, E.nin);
    for (i = 0; E.type == 2 && i < E.nin; i++)
        buf_ch(&out, STROKE_CH[E.in[i] - '1']);
    return jnew(env, out.p, out.n);
}

IE(jint, getSpellCount)(ENV)
{
    return E.type == 1 ? E.nspell : (E.type == 2 || E.type == 6 || E.type == 7) && E.nin > 0;
}

IE(jstring, getPrefixBuffer)(ENV)
{
    join_readings(E.prefix, E.nprefix);
    return jnew(env, out.p, out.n);
}

IE(jint, getPrefixCount)(ENV) { return E.type == 1 ? E.nprefix : 0; }
IE(jint, getPrefixBufferLen)(ENV) { join_readings(E.prefix, E.nprefix); return out.n; }

/* Choosing a spelling or prefix changes the candidates, never the lists. */
static jboolean set_active(int isprefix, int i)
{
    if (E.type != 1 || i < 0 || i >= (isprefix ? E.nprefix : E.nspell))
        return JNI_FALSE;
    *(isprefix ? &E.aprefix : &E.aspell) = i;
    E.aisprefix = isprefix;
    recompute();
    return JNI_TRUE;
}

IE(jboolean, setActiveSpellIndex)(ENV, jint i) { return set_active(0, i); }
IE(jboolean, setActivePrefixIndex)(ENV, jint i) { return set_active(1, i); }

IE(jint, getActiveSpellIndex)(ENV) { return E.aspell; }
IE(jint, getActivePrefixIndex)(ENV) { return E.aprefix; }
/* 0 = nothing pending (associations or symbols shown), 2 = candidates. */
IE(jint, getActiveIMEMode)(ENV) { return E.nin ? 2 : 0; }
IE(jboolean, isSelectPageFocus)(ENV) { return JB(E.nin); }

/* Paging is for key mode; touch mode has the one page 0. */
IE(jboolean, setCurrentPage)(ENV, jint p)
{
    if (p < 0 || (E.mode ? p != 0 : p * PAGE >= E.ncand))
        return JNI_FALSE;
    E.page = p;
    E.sel = 0;
    return JNI_TRUE;
}

IE(jint, getCurrentPage)(ENV) { return E.page; }
IE(jboolean, hasNextPage)(ENV) { return JB(!E.mode && (E.page + 1) * PAGE < E.ncand); }
IE(jint, getPageCount)(ENV) { return !E.ncand ? -1 : E.mode ? 1 : (E.ncand + PAGE - 1) / PAGE; }
IE(jint, getPageSelectIndex)(ENV) { return E.sel < page_items() ? E.sel : 0; }

IE(jboolean, setPageSelectIndex)(ENV, jint i)
{
    if (i < 0 || i >= page_items())
        return JNI_FALSE;
    E.sel = i;
    return JNI_TRUE;
}

/* Text before the cursor, kept for associations; pending input stays. */
IE(void, setContextText)(ENV, jstring s)
{
    int n, k;
    if (!s)
        return;
    n = (*env)->GetStringLength(env, s);
    k = n < 10 ? n : 10;
    (*env)->GetStringRegion(env, s, n - k, k, E.ctx);
    E.nctx = jfail(env) ? 0 : k;
    if (!E.nin)
        recompute();
}

IE(void, showSymbolPanel)(ENV)
{
    if (!E.nin) {
        cand_clear();
        cands_symbols();
    }
}

IE(void, setShiftState)(ENV, jboolean b)
{
    E.shift = b != JNI_FALSE;
    if ((E.type == 3 || E.type == 7) && E.nin)
        recompute();
}

IE(jboolean, addUDBWord)(ENV, jstring s)
{
    jchar w[MAXWORD + 16];
    int n = jword(env, s, w);
    build();
    return JB(n > 0 && user_add(w, n, 'U'));
}

IE(jboolean, deleteUDBWord)(ENV, jstring s)
{
    jchar w[MAXWORD + 16];
    int n = jword(env, s, w), i;
    if (n <= 0 || (i = user_find(w, n)) < 0)
        return JNI_FALSE;
    user_del(i);
    return JNI_TRUE;
}

/* Two characters handwritten one after the other. */
IE(jboolean, addHWUDBWord)(ENV, jstring s)
{
    jchar w[MAXWORD + 16];
    int n = jword(env, s, w);
    build();
    return JB(n == 2 && is_cjk(w[0]) && is_cjk(w[1]) && user_add(w, n, 'H'));
}

/* ---- handwriting ---- */

static struct { jchar word[5]; int num, gesture, mode; } H;

static double absd(double v) { return v < 0 ? -v : v; }

static double root(double v)
{
    double r = v > 1 ? v : 1;
    int i;
    if (v <= 0)
        return 0;
    for (i = 0; i < 64; i++)
        r = 0.5 * (r + v / r);
    return r;
}

static double dist(double dx, double dy) { return root(dx * dx + dy * dy); }

/* Direction of (dx, dy) in degrees, -180..180, y pointing down. */
static double angle(double dx, double dy)
{
    double ax = absd(dx), ay = absd(dy), z, a;
    if (ax == 0 && ay == 0)
        return 0;
    z = ax >= ay ? ay / ax : ax / ay;
    a = 45 * z + 15.64 * z * (1 - z);  /* atan(z), within 0.3 degree */
    if (ay > ax)
        a = 90 - a;
    if (dx < 0)
        a = 180 - a;
    return dy < 0 ? -a : a;
}

static double adiff(double a, double b)
{
    double d = absd(a - b);
    return d > 180 ? 360 - d : d;
}

/* Class 1..5 of one stroke of n points; *gest = the gesture it would be
 * on its own: 8 delete (right to left), 32 space (bottom to top),
 * 13 enter (down, then left), else 0. */
static int classify(const jint *x, const jint *y, int n, int *gest)
{
    double dx = (double)x[n - 1] - x[0], dy = (double)y[n - 1] - y[0];
    double path = 0, chord = dist(dx, dy), far = 0, a1 = 0, a2 = 0, t;
    int i, fi = 0, turn = 0;

    *gest = 0;
    for (i = 1; i < n; i++)
        path += dist((double)x[i] - x[i - 1], (double)y[i] - y[i - 1]);
    if (path < 6)
        return 4;  /* a dot */
    /* the point farthest from the chord (from the start, if nearly closed) */
    for (i = 1; i < n - 1; i++) {
        double px = (double)x[i] - x[0], py = (double)y[i] - y[0];
        double d = chord > 0.2 * path ? absd(px * dy - py * dx) / chord : dist(px, py);
        if (d > far) {
            far = d;
            fi = i;
        }
    }
    if (fi > 0 && (far > 0.25 * chord || chord < 0.5 * path)) {
        double l1 = dist((double)x[fi] - x[0], (double)y[fi] - y[0]);
        double l2 = dist((double)x[n - 1] - x[fi], (double)y[n - 1] - y[fi]);
        a1 = angle((double)x[fi] - x[0], (double)y[fi] - y[0]);
        a2 = angle((double)x[n - 1] - x[fi], (double)y[n - 1] - y[fi]);
        turn = l1 > 0 && l2 > 0 && adiff(a1, a2) > 60;
        if (turn && path >= GESTMIN && a1 >= 60 && a1 <= 120 && absd(a2) > 150 && l2 >= 0.4 * l1)
            *gest = 13;
    }
    if (turn)
        return 5;
    t = angle(dx, dy);
    if (path >= GESTMIN && absd(t) >= 165)
        *gest = 8;
    else if (path >= GESTMIN && t >= -105 && t <= -75)
        *gest = 32;
    if (t >= 65 && t < 115)
        return 2;
    if (t >= 25 && t < 65)
        return 4;
    if (t >= 115 || t < -100)
        return 3;
    return 1;
}

/* Edit distance between stroke strings (a at most MAXSTK long). */
static int lev(const char *a, int na, const char *b, int nb)
{
    int row[MAXSTK + 1], i, j, diag, up, v;
    for (i = 0; i <= na; i++)
        row[i] = i;
    for (j = 1; j <= nb; j++) {
        diag = row[0];
        row[0] = j;
        for (i = 1; i <= na; i++) {
            up = row[i];
            v = diag + (a[i - 1] != b[j - 1]);
            if (row[i] + 1 < v)
                v = row[i] + 1;
            if (row[i - 1] + 1 < v)
                v = row[i - 1] + 1;
            row[i] = v;
            diag = up;
        }
    }
    return row[na];
}

/* The 5 table characters nearest to the strokes. */
static void hw_rank(const char *c, int n)
{
    int best[5], bd[5], k = 0, i, j, d;
    for (i = 0; i < nstk; i++) {
        d = lev(c, n, stk[i].seq, stk[i].len);
        if (k == 5 && d >= bd[4])
            continue;
        for (j = k < 5 ? k++ : 4; j > 0 && bd[j - 1] > d; j--) {
            bd[j] = bd[j - 1];
            best[j] = best[j - 1];
        }
        bd[j] = d;
        best[j] = i;
    }
    H.num = k;
    for (i = 0; i < H.num; i++)
        H.word[i] = stk[best[i]].c;
}

/* ---- HandWriteNative ---- */

HW(jboolean, initHWEngine)(ENV) { build(); memset(&H, 0, sizeof H); return JNI_TRUE; }
HW(jboolean, releaseHWEngine)(ENV) { memset(&H, 0, sizeof H); return JNI_TRUE; }
HW(jboolean, setTouchScreenMode)(ENV, jint m) { H.mode = m; return JNI_TRUE; }
HW(void, finishHWRecognize)(ENV) { H.num = H.gesture = 0; }
HW(jint, getHWCandidateNum)(ENV) { return H.num; }
HW(jstring, getHWCandidateWord)(ENV) { return jnew(env, H.word, H.num); }
HW(jboolean, isHWGestureType)(ENV) { return JB(H.gesture); }
HW(jint, getHWGestureType)(ENV) { return H.gesture; }

/* Points: strokes ended by (-1,0), the input ended by (-1,-1). */
HW(jint, recognizeHWWrod)(ENV, jintArray xa, jintArray ya)
{
    char cl[MAXSTK];
    jint *x, *y;
    int n, i, start = 0, ns = 0, gest = 0, g = 0, end;

    build();
    H.num = H.gesture = 0;
    if (!xa || !ya)
        return 0;
    n = (*env)->GetArrayLength(env, xa);
    if ((*env)->GetArrayLength(env, ya) < n)
        n = (*env)->GetArrayLength(env, ya);
    if (n <= 0 || !(x = malloc(2 * (size_t)n * sizeof(jint))))
        return 0;
    y = x + n;
    (*env)->GetIntArrayRegion(env, xa, 0, n, x);
    (*env)->GetIntArrayRegion(env, ya, 0, n, y);
    for (i = 0; i <= n; i++) {
        end = i == n || (x[i] == -1 && (y[i] == 0 || y[i] == -1));
        if (!end)
            continue;
        if (i > start && ns < MAXSTK)
            cl[ns++] = (char)('0' + classify(x + start, y + start, i - start, &g));
        if (ns == 1 && i > start)
            gest = g;
        start = i + 1;
        if (i < n && y[i] == -1)
            break;
    }
    free(x);
    if (ns == 1 && gest)
        H.gesture = gest;
    else if (ns > 0)
        hw_rank(cl, ns);
    return H.num;
}

