/*
 * Adds words to jieba's process-wide WordDictionary so that later segmentation can emit them as
 * whole tokens. A lazily created singleton first filters out words the dictionary already
 * contains, under a read lock. It then registers the remaining words under a write lock, calling
 * the dictionary's addWord through reflection and storing a log-scaled frequency for each.
 */
package kd.ai.gai.core.trust.analyzer;

import com.huaban.analysis.jieba.WordDictionary;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.reflect.MethodUtils;

public class UserWordDictionary {
    private static Log logger = LogFactory.getLog(UserWordDictionary.class);
    private static UserWordDictionary singleInstance;

    public static UserWordDictionary getInstance() {
        if (singleInstance == null) {
            synchronized (UserWordDictionary.class) {
                if (singleInstance == null) {
                    singleInstance = new UserWordDictionary();
                }
                return singleInstance;
            }
        } else {
            return singleInstance;
        }
    }

    private UserWordDictionary() {
    }

    /**
     * The read lock guards the containsWord scan and the write lock guards insertion; both only
     * coordinate callers that go through this class.
     */
    private final ReentrantReadWriteLock readWriteLock  = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    public void addWords(Set<String> words) {
        Set<String> newWords = new HashSet<>(words.size());
        readLock.lock();
        try {
            for(String word :  words) {
                if (!WordDictionary.getInstance().containsWord(word)) {
                    newWords.add(word);
                }
            }
        } finally {
            readLock.unlock();
        }
        if (!newWords.isEmpty()) {
            loadUserWords(newWords);
        }

    }

    /**
     将词加入分词词典，词频取固定值
     */
    private void addWordsToDict(WordDictionary dict, Set<String> words) {
        // Each word gets log(3.0 / current map size); with 300000 entries that is log(1e-5), about
        // -11.51. The size is read on every put, so it grows as words are added.
        double freq = 3.0;
        for (String word : words) {
            try {
                // addWord is reached with forced access, and the string it returns, not the input
                // word, becomes the freqs key.
                word = (String) MethodUtils.invokeMethod(dict, true, "addWord", new Object[]{word});
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
            dict.freqs.put(word, Math.log(freq / dict.freqs.size()));
        }
    }

    private void loadUserWords(Set<String> words) {
        writeLock.lock();
        try {
            WordDictionary dict = WordDictionary.getInstance();
            addWordsToDict(dict, words);
        } catch (Exception ex) {
            logger.error(ex);
        } finally {
            writeLock.unlock();
        }
    }
}
